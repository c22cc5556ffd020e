package com.prirozo.supplier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Send action for the customer chat. Checks run in order: session, then chat, then content, then
 * phone filter. Only the first failure is reported.
 */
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

        // Trimmed before the blank check and the send, so whitespace-only input counts as empty.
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

        // On a match nothing is uploaded or sent. previousChatDigits is read here but never
        // updated.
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

        // Validation runs before launching, so rejected input never sets busy.
        scope.launch {

            // Clears an earlier phone-block error once a send is actually attempted.
            moderationError.value = null
            busy.value = true
            result.value = "Sending message..."

            var uploadedImageUrl: String? = null
            var uploadedVideoUrl: String? = null
            var uploadedVideoThumbnailUrl: String? = null
            var uploadedMediaType: String? = null
            var uploadedMediaName: String? = null
            var uploadedMediaMime: String? = null
            var uploadedMediaSize: Long? = null

            // Without an attachment all media fields stay null and only the body is sent.
            if (attachment != null) {

                val uploadResult =
                    SupabaseLive.uploadStoryMedia(
                        context = context,
                        bytes = attachment.bytes,
                        fileName = attachment.name,
                        mimeType = attachment.mime,
                        userId = user.userId,
                        expiresHours = 24,
                        loopVideo = true
                    )

                // A failed upload stops before sendMessage, so no text-only message replaces it.
                // busy is reset here because return@launch skips the final reset.
                if (uploadResult.isFailure) {

                    result.value =
                        uploadResult.exceptionOrNull()
                            ?.message
                            ?: "Attachment upload failed"

                    busy.value = false

                    return@launch
                }

                val uploadedMedia =
                    uploadResult.getOrThrow()

                uploadedImageUrl =
                    uploadedMedia.imageUrl

                uploadedVideoUrl =
                    uploadedMedia.videoUrl

                uploadedVideoThumbnailUrl =
                    uploadedMedia.videoThumbnailUrl

                uploadedMediaType =
                    uploadedMedia.mediaType

                uploadedMediaName =
                    uploadedMedia.mediaName

                uploadedMediaMime =
                    uploadedMedia.mediaMime

                uploadedMediaSize =
                    uploadedMedia.mediaSize
            }

            val sendResult =
                SupabaseLive.sendMessage(
                    accessToken = accessToken,
                    requestId = requestId,
                    senderUserId = user.userId,
                    body = text,
                    imageUrl = uploadedImageUrl,
                    videoUrl = uploadedVideoUrl,
                    videoThumbnailUrl =
                        uploadedVideoThumbnailUrl,
                    mediaType =
                        uploadedMediaType,
                    mediaName =
                        uploadedMediaName,
                    mediaMime =
                        uploadedMediaMime,
                    mediaSize =
                        uploadedMediaSize
                )

            // Input and attachment are cleared only on success, so a failed send can be retried
            // unchanged.
            if (sendResult.isSuccess) {

                chatInput.value = ""
                pendingAttachment.value = null

                result.value = "Message sent"

                // Appends the returned message locally instead of reloading the list.
                customerMessages.value =
                    customerMessages.value +
                            sendResult.getOrThrow()
            } else {

                result.value =
                    sendResult.exceptionOrNull()
                        ?.message
                        ?: "Sending failed"
            }

            // Reached after both a successful and a failed send.
            busy.value = false
        }
    }
}
