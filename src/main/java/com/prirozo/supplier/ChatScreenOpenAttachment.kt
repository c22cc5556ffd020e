/*
 * Signs the attachment path and hands the URL to the system through an ACTION_VIEW intent.
 */
package com.prirozo.supplier

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun openAttachment(
    accessToken: String,
    path: String,
    context: Context,
    attachmentErrorState: MutableState<String>,
) {
    createSignedAttachmentUrlResult(path, accessToken)
        .onSuccess { url ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        .onFailure { attachmentErrorState.value = it.message ?: "Attachment could not be opened" }
}
