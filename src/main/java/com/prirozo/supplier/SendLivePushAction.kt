/*
 * Wraps one suspend call to sendPushNotification with the token, the literal "message", the
 * request's chatId and the messageId.
 */
package com.prirozo.supplier

internal class SendLivePushAction(
    private val token: String,
    private val request: CustomerRequest,
    private val messageId: String,
) {

    suspend fun run() {
        sendPushNotification(token, "message", request.chatId, messageId)
    }
}
