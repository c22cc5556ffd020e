/*
 * Deletes the device token rows matching one user and one device with a REST DELETE on the IO
 * dispatcher, returning any failure as a Result instead of throwing.
 */
package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun unregisterDeviceToken(
    userId: String,
    deviceId: String,
    accessToken: String
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // Both values are encoded before going into the eq. query filters.
        val encodedUserId = SupabaseLive.encode(userId)
        val encodedDeviceId = SupabaseLive.encode(deviceId)

        SupabaseLive.read(
            SupabaseLive.connection(
                "${SupabaseLive.baseUrl}/rest/v1/device_tokens?user_id=eq.$encodedUserId&device_id=eq.$encodedDeviceId",
                "DELETE",
                accessToken
            )
        )
        Unit
    }
}
