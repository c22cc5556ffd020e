package com.prirozo.supplier

import android.net.Uri

/**
 * File-private: only declarations in this file can use it.
 */
private data class PendingChatAttachment(
    val uri: Uri,
    val name: String,
    val mimeType: String,
    val kind: String,
    val sizeBytes: Long,
)
