/*
 * Uploads one image or video into the chat-attachments storage bucket under a folder named by the
 * chat id, streaming bytes from the caller's stream on the IO dispatcher. Inputs are checked
 * first, then the POST is sent and its response checked by SupabaseLive.read. On success the
 * object path is returned, and any exception, including a failed require, comes back as a failed
 * Result.
 */
package com.prirozo.supplier

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadChatAttachment(
    requestId: String,
    sizeBytes: Long,
    mimeType: String,
    fileName: String,
    input: InputStream,
    accessToken: String
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        require(requestId.matches(SupabaseLive.UUID_REGEX)) { "Invalid chat id" }
        // Empty files are rejected.
        require(sizeBytes in 1L..SupabaseLive.MAX_CHAT_ATTACHMENT_BYTES) {
            "Attachment must be between 1 byte and 25 MB"
        }
        require(mimeType in SupabaseLive.ALLOWED_CHAT_MIME_TYPES) {
            "Only image and video attachments are supported"
        }
        // Drop any directory part and replace characters unsafe for storage object names
        val safeName = fileName
            .substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[^A-Za-z0-9._-]"), "_").take(100).ifBlank { "attachment" }
        // The random UUID keeps uploads with the same name apart. For example, "../my pic.png"
        // becomes "my_pic.png", stored as requestId/uuid-my_pic.png.
        val objectPath = "$requestId/${UUID.randomUUID()}-$safeName"
        val conn = (URL("${SupabaseLive.baseUrl}/storage/v1/object/chat-attachments/${SupabaseLive.encodePath(objectPath)}")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 5_000; readTimeout = 30_000
            // sizeBytes must equal the bytes copied, because fixed-length streaming mode throws if
            // the stream writes more or fewer.
            doOutput = true; setFixedLengthStreamingMode(sizeBytes)
            setRequestProperty("apikey", SupabaseLive.publishableKey)
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Content-Type", mimeType)
            // With x-upsert false, the storage API refuses to overwrite an existing object.
            setRequestProperty("x-upsert", "false")
        }
        // Both streams are closed even if copying throws, so the caller's input is closed here.
        input.use { stream -> conn.outputStream.use { output -> stream.copyTo(output) } }
        SupabaseLive.read(conn)
        objectPath
    }
}
