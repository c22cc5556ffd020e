/*
 * Click handler that launches openAttachment in the given coroutine scope, which signs the path,
 * opens it in another app and reports failures to the attachment error state.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenAttachmentClick(
    private val accessToken: String?,
    private val scope: CoroutineScope,
    private val path: String,
    private val context: Context,
    private val attachmentErrorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A null or blank token makes the click do nothing.
        if (!accessToken.isNullOrBlank()) {
            scope.launch {
                openAttachment(
                    accessToken = accessToken,
                    path = path,
                    context = context,
                    attachmentErrorState = attachmentErrorState,
                )
            }
        }
    }
}
