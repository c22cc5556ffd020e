package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant

import org.json.JSONObject

internal suspend fun registerDeviceToken(
    deviceId: String,
    token: String,
    userId: String,
    deviceLabel: String,
    accessToken: String
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // Both ranges are inclusive: 8 to 128 characters for the device id, 20 to 4096 for the token.
        require(deviceId.length in 8..128) { "Invalid device id" }
        require(token.length in 20..4096) { "Invalid notification token" }
        val body = JSONObject()
            .put("user_id", userId)
            .put("device_id", deviceId)
            .put("device_label", deviceLabel.take(80))
            .put("token", token)
            .put("platform", "android")
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("last_seen_at", Instant.now().toString())
        body.put("is_bound", true)
        // Upsert keyed on user_id and device_id: registering the same device again replaces its token
        // and last_seen_at instead of adding a row.
        SupabaseLive.read(
            SupabaseLive.connection(
                url = "${SupabaseLive.baseUrl}/rest/v1/device_tokens?on_conflict=user_id%2Cdevice_id",
                method = "POST",
                accessToken = accessToken,
                body = body.toString(),
                prefer = "resolution=merge-duplicates,return=minimal"
            )
        )
        Unit
    }
}
