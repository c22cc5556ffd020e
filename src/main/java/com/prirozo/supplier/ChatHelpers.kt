package com.prirozo.supplier

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Digits split by spaces, dots, dashes, brackets or "+" still read as one number.
private val PHONE_SEPARATORS = Regex("(?<=\\d)[\\s.()+-]+(?=\\d)")
private const val PHONE_DIGITS = 10

/**
 * True when the text holds a phone number, or starts with digits that complete one begun by
 * [previousDigits], the trailing digits of the message sent before.
 */
internal fun containsBlockedPhoneFragment(text: String, previousDigits: String): Boolean {
    val joined = text.replace(PHONE_SEPARATORS, "")
    if (Regex("\\d{$PHONE_DIGITS,}").containsMatchIn(joined)) return true
    val leading = joined.trimStart().trimStart('+').takeWhile { it.isDigit() }
    return leading.isNotEmpty() && previousDigits.length + leading.length >= PHONE_DIGITS
}

/** The digits a message ends with, separators removed: "call 0300 12" gives "030012". */
internal fun trailingDigits(text: String): String =
    text.trim().replace(PHONE_SEPARATORS, "").takeLastWhile { it.isDigit() }

/** The line a chat bubble shows: the body, or a word for an attachment without one. */
internal fun chatMessageText(body: String?, attachmentKind: String?): String =
    body?.takeIf { it.isNotBlank() } ?: attachmentKind?.let { "[$it]" }.orEmpty()

internal fun copyToClipboard(context: Context, label: String, value: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
}

/** An image attachment's thumbnail, with open and save buttons for any attachment. */
@Composable
internal fun AttachmentPreview(
    accessToken: String,
    path: String,
    attachmentKind: String?,
    onOpen: () -> Unit,
    onSave: () -> Unit,
) {
    var preview by remember(path) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(path) {
        if (attachmentKind == "image") preview = withContext(Dispatchers.IO) { attachmentPreviewResult(accessToken, path) }
    }
    preview?.let { Image(it.asImageBitmap(), contentDescription = "Attachment", modifier = Modifier.fillMaxWidth()) }
    Row {
        TextButton(onClick = onOpen) { Text("Open ${attachmentKind ?: "attachment"}", color = Color(0xFF5CE1E6)) }
        TextButton(onClick = onSave) { Text("Save", color = Color(0xFF5CE1E6)) }
    }
}

/** Downloads the attachment through a signed URL into the gallery (Pictures or Movies). */
internal suspend fun saveAttachmentToGallery(
    context: Context,
    accessToken: String,
    path: String,
    attachmentKind: String?,
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val url = createSignedAttachmentUrlResult(path, accessToken).getOrThrow()
        val video = attachmentKind == "video"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, path.substringAfterLast('/'))
            put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
        }
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val target = context.contentResolver.insert(collection, values) ?: error("The gallery is not available")
        URL(url).openStream().use { input ->
            (context.contentResolver.openOutputStream(target) ?: error("The gallery is not available")).use { input.copyTo(it) }
        }
        "Attachment saved to gallery"
    }
}

/** A new file in the cache's camera folder, shared with the camera app through the FileProvider. */
internal fun newCameraUri(context: Context): Uri {
    val folder = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File(folder, "photo-${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** Reads a picked or captured file's name, type and size into an attachment waiting to be sent. */
internal fun pendingChatAttachment(context: Context, uri: Uri, fallbackMimeType: String): PendingChatAttachment? {
    val resolver = context.contentResolver
    var name = uri.lastPathSegment?.substringAfterLast('/') ?: "attachment"
    var size = -1L
    resolver.query(uri, null, null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = cursor.getString(it) ?: name }
            cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let { size = cursor.getLong(it) }
        }
    }
    if (size <= 0) size = resolver.openInputStream(uri)?.use { it.readBytes().size.toLong() } ?: return null
    val mimeType = resolver.getType(uri) ?: fallbackMimeType
    return PendingChatAttachment(uri, name, mimeType, if (mimeType.startsWith("video/")) "video" else "image", size)
}

/** Hands the message to WhatsApp; false where nothing on the device handles it. */
internal fun openWhatsApp(context: Context, message: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/?text=" + encodeQueryValue(message)))
        .setPackage("com.whatsapp")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (intent.resolveActivity(context.packageManager) == null) return false
    context.startActivity(intent)
    return true
}
