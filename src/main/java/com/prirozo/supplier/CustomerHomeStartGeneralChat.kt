/*
 * Sends a push notification of event type "request" for a newly created request, with no message
 * id attached.
 */
package com.prirozo.supplier

internal suspend fun customerHomeStartGeneralChat(
    accessToken: String,
    created: CustomerRequestResult
) {

    sendPushNotification(
        accessToken = accessToken,
        eventType = "request",
        requestId = created.requestId,
        messageId = null
    )
}
