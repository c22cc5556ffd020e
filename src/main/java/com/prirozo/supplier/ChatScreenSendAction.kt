/*
 * Send action that builds a fixed four-line message from the request and the typed account
 * details. It hands that message to chatScreenSendLiveMessage, together with the shared busy,
 * error, message list and pending-attachment states. A ChatScreenCompletedAction built from the
 * same token, scope and states goes in as onCompleted, so the send function decides when the
 * status moves to "completed".
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenSendAction(
    private val request: CustomerRequest,
    private val accountLoginState: MutableState<String>,
    private val accountPasswordState: MutableState<String>,
    private val accessToken: String,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val onStatusChanged: (String, String) -> Unit,
    private val requestStatusState: MutableState<String>,
    private val syncMessageState: MutableState<String>,
    private val context: Context,
    private val senderId: String,
    private val attachmentErrorState: MutableState<String>,
    private val messages: SnapshotStateList<LiveMessage>,
    private val pendingAttachmentState: MutableState<PendingChatAttachment?>,
) : () -> Unit {
    override fun invoke() {
        // With login " bob " and 500 coins the lines read "Username: bob" and "Load: 500 coins".
        // The last line uses append, so the text has no trailing newline.
        val text = buildString {
            appendLine("Game: ${request.game}")
            appendLine("Username: ${accountLoginState.value.trim()}")
            // The password goes in exactly as typed, spaces included.
            appendLine("Password: ${accountPasswordState.value}")
            append("Load: ${request.coins} coins")
        }
        chatScreenSendLiveMessage(
            accessToken = accessToken,
            scope = scope,
            context = context,
            request = request,
            senderId = senderId,
            busyState = busyState,
            attachmentErrorState = attachmentErrorState,
            messages = messages,
            pendingAttachmentState = pendingAttachmentState,
            syncMessageState = syncMessageState,
            text = text,
            onCompleted = ChatScreenCompletedAction(
                accessToken = accessToken,
                scope = scope,
                request = request,
                busyState = busyState,
                onStatusChanged = onStatusChanged,
                requestStatusState = requestStatusState,
                syncMessageState = syncMessageState,
            ),
        )
    }
}
