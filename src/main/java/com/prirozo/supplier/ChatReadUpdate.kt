package com.prirozo.supplier

/**
 * Marks this request's chat as read on behalf of senderId.
 */
suspend fun markChatReadRequest(
    accessToken: String,
    request: CustomerRequest,
    senderId: String,
) {
    SupabaseLive.markChatRead(
        accessToken,
        request.chatId,
        senderId,
    )
}
