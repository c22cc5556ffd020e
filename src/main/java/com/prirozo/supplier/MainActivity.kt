/*
 * Hosts the Compose supplier app and passes it any request_id extra from the launching or new
 * intent. Both onCreate and onNewIntent store the extra in observable state and clear all shown
 * notifications when it is non-blank. The composable gets the id as initialRequestId and calls
 * back once it has handled it; that callback resets the state, strips the extra and clears
 * notifications again.
 */
package com.prirozo.supplier

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp

class MainActivity : ComponentActivity() {
    /**
     * Held as Compose state so that an id set later by onNewIntent recomposes the content that is
     * already running.
     */
    private var pendingNotificationRequestId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts Firebase from the google_* strings where FirebaseInitProvider has not already.
        FirebaseApp.initializeApp(this)
        pendingNotificationRequestId = intent?.getStringExtra("request_id")
        if (pendingNotificationRequestId.isNullOrBlank().not()) {
            NotificationManagerCompat.from(this).cancelAll()
        }
        // Android 13 and later grant the notification permission at runtime, so older versions
        // skip this prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 247)
        }
        setContent {
            Coins247SupplierApp(
                initialRequestId = pendingNotificationRequestId,
                onInitialRequestHandled = ::clearNotificationRoute,
            )
        }
    }

    private fun clearNotificationRoute() {
        pendingNotificationRequestId = null
        intent?.removeExtra("request_id")
        NotificationManagerCompat.from(this).cancelAll()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After setIntent, later intent reads, including removeExtra in clearNotificationRoute,
        // act on this newest intent.
        setIntent(intent)
        pendingNotificationRequestId = intent.getStringExtra("request_id")
        if (pendingNotificationRequestId.isNullOrBlank().not()) {
            NotificationManagerCompat.from(this).cancelAll()
        }
    }
}
