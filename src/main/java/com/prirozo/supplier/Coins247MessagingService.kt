/*
 * Receives Firebase Cloud Messaging callbacks. Each new token is written to a private preferences
 * file, and latestToken reads it back. Each incoming push becomes a title, a body and an optional
 * request id, which are handed to notifyUser.
 */
package com.prirozo.supplier

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Keeps the token FCM hands over, which FirebaseNotifications registers, and shows each push.
 */
class Coins247MessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        preferences(this).edit().putString("fcm_token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The notification payload wins over the data payload. With neither, the title falls back
        // to the app name and the body to an empty string.
        val title = message.notification?.title ?: message.data["title"] ?: "Coins247"
        val text = message.notification?.body ?: message.data["body"].orEmpty()
        notifyUser(this, title, text, message.data["request_id"])
    }

    companion object {
        private fun preferences(context: Context) =
            context.getSharedPreferences("coins247_notifications", Context.MODE_PRIVATE)

        /**
         * Gives null until onNewToken has stored a token on this install.
         */
        fun latestToken(context: Context): String? = preferences(context).getString("fcm_token", null)
    }
}
