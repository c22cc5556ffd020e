package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun loadDeviceBindingResult(
    userId: String,
    deviceId: String,
    accessToken: String,
): Result<Boolean> = withContext(Dispatchers.IO) {
    runCatching {
        // Fetches at most one matching row.
        val rows = JSONArray(
            SupabaseLive.read(
                SupabaseLive.connection(
                    "${SupabaseLive.baseUrl}/rest/v1/device_tokens" +
                        "?user_id=eq.${SupabaseLive.encode(userId)}" +
                        "&device_id=eq.${SupabaseLive.encode(deviceId)}" +
                        "&select=is_bound&limit=1",
                    method = "GET",
                    accessToken = accessToken,
                )
            )
        )
        // An unregistered device fails the Result. A row without is_bound counts as unbound.
        require(rows.length() > 0) { "This device is not registered" }
        rows.getJSONObject(0).optBoolean("is_bound", false)
    }
}
