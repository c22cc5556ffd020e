/*
 * Sends one customer chat message, optionally with an attachment, and updates the Compose states
 * behind the chat screen. An attachment is uploaded first, and the path it returns goes to
 * sendMessage. A failed upload or send writes its message to resultState. On success a push
 * notification is fired in the background, a local copy of the message is appended to the list,
 * and the input and pending attachment are cleared.
 */
package com.prirozo.supplier

import android.content.Context

import androidx.compose.runtime.MutableState

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatSendAction(
    private val attachment: PendingChatAttachment?,
    private val context: Context,
    private val token: String,
    private val chatId: String,
    private val user: AppUser,
    private val outgoing: String,
    private val moderationErrorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val resultState: MutableState<String>,
    private val scope: CoroutineScope,
    private val customerMessagesState: MutableState<List<LiveMessage>>,
    private val chatInputState: MutableState<String>,
    private val pendingAttachmentState: MutableState<PendingChatAttachment?>,
    private val previousChatDigitsState: MutableState<String>
) {
    /**
     * busyState is true for the whole call and is reset before each return, and a previous
     * moderation error is cleared first so it does not linger.
     */
    suspend fun invoke(launchScope: CoroutineScope) {
        var attachmentPath: String? = null
        moderationErrorState.value = null
        busyState.value = true
        if (attachment != null) {
            val inputStream = context.contentResolver.openInputStream(attachment.uri)
            // A null stream stops the send before anything is uploaded.
            if (inputStream == null) {
                resultState.value = "The selected attachment could not be read."
                busyState.value = false
                return
            }
            val result = uploadChatAttachment(
                chatId,
                attachment.sizeBytes,
                attachment.mimeType,
                attachment.name,
                inputStream,
                token
            )
            if (result.isFailure) {
                resultState.value = result.exceptionOrNull()?.message ?: "Attachment upload failed"
                busyState.value = false
                return
            }
            attachmentPath = result.getOrNull()
        }
        // Blank text, such as three spaces, is sent as null, so an attachment can go without a
        // caption.
        val sendResult = sendMessage(
            chatId,
            user.userId,
            if (outgoing.isBlank()) null else outgoing,
            false,
            chatId,
            attachmentPath,
            attachment?.kind,
            token
        )
        if (sendResult.isSuccess) {
            val messageId = sendResult.getOrThrow()
            // The push runs on the outer scope and is not awaited, so its outcome never changes
            // the text shown.
            scope.launch {
                sendPushNotification(token, "message", chatId, messageId)
            }
            // Local echo of the sent message; the remaining constructor parameter keeps its default.
            val liveMessage = LiveMessage(
                "local-" + System.nanoTime(),
                user.userId,
                if (outgoing.isBlank()) null else outgoing,
                attachmentPath,
                Instant.now().toString(),
                attachmentKind = attachment?.kind
            )
            // A new list is assigned rather than the old one changed, so the state sees a new
            // value.
            customerMessagesState.value = customerMessagesState.value + liveMessage
            chatInputState.value = ""
            pendingAttachmentState.value = null
            previousChatDigitsState.value = trailingDigits(outgoing)
            resultState.value =
                if (attachmentPath == null) "Message sent to supplier." else "Attachment sent to supplier."
        }
        // After a successful send this is null, so only a failed send writes an error here.
        val error = sendResult.exceptionOrNull()
        if (error != null) {
            resultState.value = error.message ?: "Message could not be sent"
        }
        busyState.value = false
    }
}
