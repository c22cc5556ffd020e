/*
 * Saves a chat attachment to the gallery in a coroutine from the user's token, the attachment path
 * and its kind, then writes either the returned success text or the error message into
 * resultState.
 */
package com.prirozo.supplier

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AttachmentSaveHandler(
    private val user: AppUser,
    private val scope: CoroutineScope,
    private val resultState: MutableState<String>,
    private val context: Context
) : (LiveMessage) -> Unit {
    override fun invoke(chatMessage: LiveMessage) {
        val token = user.accessToken
        val path = chatMessage.attachmentPath
        // Both values must be non-blank; otherwise a fixed message is shown and nothing is
        // launched.
        if (token.isNullOrBlank() || path.isNullOrBlank()) {
            resultState.value = "Attachment is no longer available."
            return
        }
        scope.launch {
            saveAttachmentToGallery(
                context,
                token,
                path,
                chatMessage.attachmentKind
            ).onSuccess(fun(message) {
                resultState.value = message
            }).onFailure(fun(error) {
                resultState.value = error.message ?: "Attachment could not be saved"
            })
        }
    }
}
