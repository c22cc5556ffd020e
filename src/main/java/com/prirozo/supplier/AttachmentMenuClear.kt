/*
 * Closes the attachment menu by setting its open state to false, then runs the clear-attachment
 * callback.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class AttachmentMenuClear(
    private val onClearAttachment: () -> Unit,
    private val attachmentMenuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        attachmentMenuOpenState.value = false
        onClearAttachment()
    }
}
