/*
 * Callable that closes the chat attachment menu and discards any pending attachment by writing
 * both shared Compose states.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class ClearPendingAttachmentAction(
    private val attachmentMenuOpen: MutableState<Boolean>,
    private val pendingAttachment: MutableState<PendingChatAttachment?>,
) : () -> Unit {

    override fun invoke() {
        attachmentMenuOpen.value = false
        pendingAttachment.value = null
    }
}
