/*
 * Binds one chat message to a save-attachment callback as a no-argument action.
 */
package com.prirozo.supplier

internal class SaveAttachmentAction(
    private val onSaveAttachment: (LiveMessage) -> Unit,
    private val chatMessage: LiveMessage) : () -> Unit {
    override fun invoke() {
        onSaveAttachment(chatMessage)
    }
}
