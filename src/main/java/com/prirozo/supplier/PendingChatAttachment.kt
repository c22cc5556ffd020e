/*
 * Bundles a chat attachment's content Uri, name, MIME type, kind and size in bytes.
 */
package com.prirozo.supplier

import android.net.Uri

internal data class PendingChatAttachment(
    val uri: Uri,
    val name: String,
    val mimeType: String,
    val kind: String,
    val sizeBytes: Long,
)
