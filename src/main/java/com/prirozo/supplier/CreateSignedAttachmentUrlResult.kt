package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun createSignedAttachmentUrlResult(
    path: String,
    accessToken: String,
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        // The path must be relative and include a folder: "a/b.png" passes, while "/a/b.png" and
        // "b.png" fail.
        require(!path.startsWith("/") && path.contains("/")) { "Invalid attachment path" }
        // The signed link lasts 3,600 seconds.
        val requestBody = JSONObject()
            .put("expiresIn", 3_600)
            .put("paths", JSONArray().put(path))
        val response = JSONArray(
            SupabaseLive.read(
                SupabaseLive.connection(
                    method = "POST",
                    url = "${SupabaseLive.baseUrl}/storage/v1/object/sign/chat-attachments",
                    accessToken = accessToken,
                    body = requestBody.toString(),
                )
            )
        )
        require(response.length() > 0) { "Attachment URL was not created" }
        val row = response.getJSONObject(0)
        // Either key casing is accepted.
        val signed = row.optString("signedURL").ifBlank { row.optString("signedUrl") }
        require(signed.isNotBlank()) { "Attachment URL was not returned" }
        // Relative results get the storage/v1 prefix, with exactly one slash between them.
        if (signed.startsWith("http", ignoreCase = true)) {
            signed
        } else {
            "${SupabaseLive.baseUrl}/storage/v1${if (signed.startsWith("/")) signed else "/$signed"}"
        }
    }
}
