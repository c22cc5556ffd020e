/*
 * Marks a request's chat read for the sender, using its chat id.
 */
package com.prirozo.supplier

suspend fun markChatReadRequest(
    accessToken: String,
    request: CustomerRequest,
    senderId: String,
) {
    markChatRead(
        request.chatId,
        senderId,
        accessToken,
    )
}
