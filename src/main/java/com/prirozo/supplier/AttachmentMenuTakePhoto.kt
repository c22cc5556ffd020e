/*
 * Closes the attachment menu by setting its open state to false, then runs the take-photo
 * callback.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class AttachmentMenuTakePhoto(
    private val onTakePhoto: () -> Unit,
    private val attachmentMenuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        attachmentMenuOpenState.value = false
        onTakePhoto()
    }
}
