/*
 * Closes the attachment menu by setting its open state to false, then runs the gallery-pick
 * callback.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class AttachmentMenuPickGallery(
    private val onPickGallery: () -> Unit,
    private val attachmentMenuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        attachmentMenuOpenState.value = false
        onPickGallery()
    }
}
