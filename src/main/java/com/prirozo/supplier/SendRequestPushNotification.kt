/*
 * Passes a created request's id to sendPushNotification under the "request" tag.
 */
package com.prirozo.supplier

internal suspend fun sendRequestPushNotification(
    token: String,
    created: CustomerRequestResult,
) {
    sendPushNotification(token, "request", created.requestId, null)
}
