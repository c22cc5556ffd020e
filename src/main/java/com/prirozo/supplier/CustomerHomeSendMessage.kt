/*
 * Validates and dispatches a chat message from the customer home screen as a no-argument callback.
 * It reads the trimmed input, the shared chat request's id and any pending attachment. It then
 * checks, in order, the session token, the request id, that there is some content, and the
 * phone-number filter. Each failed check writes a message to result and returns without launching
 * work, and the filter also sets moderationError. Only when every check passes is the upload and
 * send handed to ChatSendAction in a new coroutine on scope.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CustomerHomeSendMessage(
    private val user: AppUser,
    private val sharedChatRequest: LiveRequest?,
    private val scope: CoroutineScope,
    private val chatInput: MutableState<String>,
    private val pendingAttachment: MutableState<PendingChatAttachment?>,
    private val result: MutableState<String>,
    private val previousChatDigits: MutableState<String>,
    private val moderationError: MutableState<String?>,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val customerMessages: MutableState<List<LiveMessage>>
) : () -> Unit {

    override fun invoke() {

        val accessToken = user.accessToken

        // Whitespace-only input counts as empty, so it is only sendable when an attachment is
        // pending.
        val text = chatInput.value.trim()
        val requestId = sharedChatRequest?.id
        val attachment = pendingAttachment.value

        if (accessToken.isNullOrBlank()) {
            result.value =
                "Session expired. Please log in again."

            return
        }

        if (requestId.isNullOrBlank()) {
            result.value =
                "Start the shared chat first."

            return
        }

        if (
            text.isBlank() &&
            attachment == null
        ) {
            result.value =
                "Write a message or attach an image/video."

            return
        }

        // On a match nothing is uploaded or sent. previousChatDigits holds the trailing digits of
        // the last message sent, which ChatSendAction updates.
        if (
            containsBlockedPhoneFragment(
                text = text,
                previousDigits =
                    previousChatDigits.value
            )
        ) {

            val message =
                "Blocked: phone-number content is not allowed."

            moderationError.value = message
            result.value = message

            return
        }

        // ChatSendAction receives the already trimmed text, the request id and the attachment
        // captured above, so edits to the input after this point do not change this send; invoke
        // returns before the send completes.
        scope.launch {
            ChatSendAction(
                attachment, context, accessToken, requestId, user, text, moderationError, busy, result,
                scope, customerMessages, chatInput, pendingAttachment, previousChatDigits,
            ).invoke(this)
        }
    }
}
