package com.prirozo.supplier

internal suspend fun sendPushNotification(
    accessToken: String,
    eventType: String,
    requestId: String,
    messageId: String?
): Result<Unit> = runCatching {
    // Any exception from notifyPush, including cancellation, becomes a failed Result instead of
    // propagating.
    SupabaseLive.notifyPush(accessToken, eventType, requestId, messageId)
}
