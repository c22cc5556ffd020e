package com.prirozo.supplier

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun openAttachment(
    accessToken: String,
    path: String,
    context: Context,
    attachmentErrorState: MutableState<String>,
) {
    // The signed URL opens in whichever app handles ACTION_VIEW; a signing failure shows its
    // message or a fallback.
    SupabaseLive.createSignedAttachmentUrl(accessToken, path)
        .onSuccess { url ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        .onFailure { attachmentErrorState.value = it.message ?: "Attachment could not be opened" }
}
