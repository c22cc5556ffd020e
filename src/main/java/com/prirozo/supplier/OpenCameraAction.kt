/*
 * Callable that closes the attachment menu, creates a new camera output URI, records it, and
 * launches the camera with it.
 */
package com.prirozo.supplier

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenCameraAction(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val attachmentMenuOpen: MutableState<Boolean>,
    private val cameraUri: MutableState<Uri?>,
) : () -> Unit {

    override fun invoke() {
        attachmentMenuOpen.value = false
        val uri = newCameraUri(context)
        // The URI is stored before launching because the launcher's result is only a Boolean, so
        // the result handler needs this state to find the photo.
        cameraUri.value = uri
        cameraLauncher.launch(uri)
    }
}
