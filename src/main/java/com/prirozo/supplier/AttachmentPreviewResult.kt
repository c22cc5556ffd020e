/*
 * Fetches an attachment through a signed URL and decodes the response body into a Bitmap for
 * preview.
 */
package com.prirozo.supplier

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

// Any failure while signing, downloading or decoding yields null.
suspend fun attachmentPreviewResult(accessToken: String, path: String): Bitmap? {
    return runCatching {
        val signedUrl = createSignedAttachmentUrlResult(path, accessToken).getOrThrow()
        val connection = URL(signedUrl).openConnection().apply {
            // Timeouts of 5 s to connect and 10 s to read end a stalled download.
            connectTimeout = 5000
            readTimeout = 10000
        }
        connection.getInputStream().use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    }.getOrNull()
}
