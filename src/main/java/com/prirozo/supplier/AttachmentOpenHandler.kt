/*
 * Opens a chat attachment by requesting a signed URL for its path with the user's token in a
 * coroutine, then starting an ACTION_VIEW intent on that URL; failures are shown as text in
 * resultState.
 */
package com.prirozo.supplier

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AttachmentOpenHandler(
    private val user: AppUser,
    private val scope: CoroutineScope,
    private val resultState: MutableState<String>,
    private val context: Context
) : (LiveMessage) -> Unit {
    override fun invoke(chatMessage: LiveMessage) {
        val token = user.accessToken
        val path = chatMessage.attachmentPath
        // Null or whitespace-only values stop here with a fixed message, so no request is made.
        if (token.isNullOrBlank() || path.isNullOrBlank()) {
            resultState.value = "Attachment is no longer available."
            return
        }
        scope.launch {
            createSignedAttachmentUrlResult(path, token).onSuccess(fun(url) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }).onFailure(fun(error) {
                resultState.value = error.message ?: "Attachment could not be opened"
            })
        }
    }
}
