package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPushNotification(
    accessToken: String,
    eventType: String,
    requestId: String,
    messageId: String?
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // Any exception from notifyPush, including cancellation, becomes a failed Result instead of
        // propagating.
        SupabaseLive.notifyPush(accessToken, eventType, requestId, messageId)
    }
}
