/*
 * Binds one chat message to an open-attachment callback as a no-argument action.
 */
package com.prirozo.supplier

internal class OpenAttachmentAction(
    private val onOpenAttachment: (LiveMessage) -> Unit,
    private val chatMessage: LiveMessage) : () -> Unit {
    override fun invoke() {
        onOpenAttachment(chatMessage)
    }
}
