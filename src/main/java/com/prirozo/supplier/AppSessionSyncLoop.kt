package com.prirozo.supplier

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Re-registers the current device every minute while a user with an access token is logged in.
 * Stops immediately when there is no [user] or access token, and otherwise runs while [scope] is active.
 */
internal class AppSessionSyncLoop(
    private val user: AppUser?,
    private val context: Context,
) {

    suspend fun run(scope: CoroutineScope) {
        val activeUser = user ?: return
        // The token is read once, so this loop never picks up a token issued later.
        val accessToken = activeUser.accessToken ?: return
        while (scope.isActive) {
            FirebaseNotifications.syncCurrentDevice(
                context = context,
                accessToken = accessToken,
                userId = activeUser.userId,
                role = activeUser.role,
            )
            // delay is cancellable, so cancelling the scope also ends the loop during the
            // one-minute wait.
            delay(60_000)
        }
    }
}
