/*
 * Ties this install's messaging token to a user under a device id that persists across launches,
 * and can later remove that link. deviceIdentity creates and stores the id on first use and builds
 * a readable device label. syncCurrentDevice pairs that identity with the current token and passes
 * both to registerDeviceToken. unregisterCurrentDevice reuses the same stored id, so both calls
 * must read the same preferences entry.
 */
package com.prirozo.supplier

import android.content.Context
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object FirebaseNotifications {
    data class DeviceIdentity(val id: String, val label: String)

    /**
     * The id is a random UUID saved in private preferences the first time and reused on every
     * later call.
     */
    fun deviceIdentity(context: Context): DeviceIdentity {
        val preferences = context.getSharedPreferences("coins247_notifications", Context.MODE_PRIVATE)
        val id = preferences.getString("device_id", null)
            ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("device_id", it).apply()
            }
        /**
         * Manufacturer and model are joined with a space and blank parts dropped; if both are
         * blank, the label becomes "Android device".
         */
        val label = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        return DeviceIdentity(id, label.ifBlank { "Android device" })
    }

    suspend fun syncCurrentDevice(context: Context, accessToken: String, userId: String, role: String): Result<Unit> =
        runCatching {
            val identity = deviceIdentity(context)
            // Falls back to the last token stored by the messaging service when Firebase yields none
            val token = currentToken() ?: Coins247MessagingService.latestToken(context)
            // With no token at all, this succeeds without registering; a failed registration is
            // rethrown by getOrThrow and captured into the returned Result.
            if (!token.isNullOrBlank()) {
                registerDeviceToken(identity.id, token, userId, identity.label, accessToken).getOrThrow()
            }
        }

    /**
     * If no id was stored yet, deviceIdentity creates one here first.
     */
    suspend fun unregisterCurrentDevice(context: Context, accessToken: String, userId: String): Result<Unit> {
        val identity = deviceIdentity(context)
        return unregisterDeviceToken(userId, identity.id, accessToken)
    }

    /**
     * Turns the Firebase task into a suspend call; a failure resumes with null instead of
     * throwing, and isActive skips resuming once the caller is cancelled.
     */
    private suspend fun currentToken(): String? = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> if (continuation.isActive) continuation.resume(token) }
            .addOnFailureListener { if (continuation.isActive) continuation.resume(null) }
    }
}
