/*
 * Runs the whole app under Robolectric against StandIn's reseeded backend, driving the Compose
 * screens through the shared helpers startApp, signIn, waitFor and settle. Each test starts from a
 * reset. It launches MainActivity with an FCM token already handed to the messaging service, then
 * checks what the user sees. It also checks the device_tokens rows, read back over REST with a
 * separate session for the same account. Tests that launch several scenarios close each one before
 * starting the next, so only one activity drives the shared compose rule at a time.
 */
package com.prirozo.supplier

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Built on Dispatchers.Main by appComposeRule, so effects that resume from IO run on the main
     * looper that waitFor idles.
     */
    @get:Rule val compose = appComposeRule()
    /**
     * Accounts that reset reseeds; the logout test walks all three, and the landing test pairs
     * them with screens.
     */
    private val roles = listOf(
        "customer@coins247.test" to "customer123", "supplier@coins247.test" to "supplier123", "master@coins247.test" to "master123",
    )
    /**
     * Zipped by position with roles: customer, supplier, then master. Reordering either list
     * breaks the pairing.
     */
    private val screens = listOf("رصيدك", "Games", "Create account")

    @Before fun reset() {
        StandIn.reset()
    }

    /**
     * Reads device_tokens with a fresh session's token for the same account, independent of the
     * session the app holds.
     */
    private fun deviceTokens(email: String, password: String) =
        JSONArray(StandIn.call("GET", "/rest/v1/device_tokens?select=token,is_bound", token = StandIn.session(email, password).accessToken))

    /**
     * Null while the account has no row yet; otherwise the first row's last_seen_at, which changes
     * after each registration.
     */
    private fun lastSeen(email: String, password: String) =
        JSONArray(StandIn.call("GET", "/rest/v1/device_tokens?select=last_seen_at", token = StandIn.session(email, password).accessToken))
            .optJSONObject(0)?.getString("last_seen_at")

    @Test fun startRestoresThenShowsTheLoginScreen() {
        // With the frame clock held, the first frame stays on screen while the restore runs.
        compose.mainClock.autoAdvance = false
        startApp()
        compose.onNodeWithText("Restoring secure session…").assertExists()
        compose.mainClock.autoAdvance = true
        // Turning autoAdvance back on lets the restore finish; with no saved session it ends on
        // the login screen.
        compose.waitForText("Sign in")
    }

    @Test fun eachRoleLandsOnItsScreenAndCustomersAndSuppliersRegisterTheirDevice() {
        roles.zip(screens).forEach { (account, screen) ->
            val scenario = startApp()
            compose.signIn(account.first, account.second)
            compose.waitForText(screen)
            compose.settle()
            // Only the customer and supplier screens are checked for a registered token.
            if (screen != "Create account") {
                val tokens = deviceTokens(account.first, account.second)
                // Expects exactly one bound row holding the token startApp passed to onNewToken; a
                // duplicate row would fail this string match.
                assertEquals("""[{"token":"fcm-token-0123456789abcdef0123","is_bound":true}]""", tokens.toString())
            }
            scenario.close()
            // Reseeds so the next role's token check starts from the seeded rows, not this role's
            // registration.
            StandIn.reset()
        }
    }

    @Test fun aWrongPasswordOrAMissingProfileShowsItsError() {
        startApp()
        compose.waitForText("Sign in")
        compose.type("Email", "customer@coins247.test")
        compose.type("Password", "wrong")
        compose.click("Sign in")
        compose.waitForText("Invalid login credentials")
        compose.type("Email", "noprofile@coins247.test")
        compose.type("Password", "noprofile123")
        compose.click("Sign in")
        compose.waitForText("Profile not found")
    }

    @Test fun aSavedSessionIsRestoredUnlessTheDeviceIsNoLongerBound() {
        var scenario = startApp()
        compose.signIn("supplier@coins247.test", "supplier123")
        compose.settle()
        scenario.close()
        // Blanks the supplier's display name so the restored screen has to fall back to the name
        // from the e-mail, which the wait below checks.
        StandIn.upsert("""{"profiles": [{"id": "$SUPPLIER_ID", "display_name": ""}]}""")
        scenario = startApp()
        compose.waitForText("Games")
        compose.waitFor("the e-mail's name for a blank display name") { compose.onAllNodes(hasText("supplier")).fetchSemanticsNodes().isNotEmpty() }
        compose.settle()
        scenario.close()
        // Removes this device's row behind the app's back, so the next start's restore must find
        // the device unbound and fall back to Sign in.
        val session = StandIn.session("supplier@coins247.test", "supplier123")
        val device = FirebaseNotifications.deviceIdentity(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        runBlocking { unregisterDeviceToken(session.userId, device.id, session.accessToken) }.getOrThrow()
        startApp()
        compose.waitForText("Sign in")
    }

    @Test fun logoutFromEachRoleUnregistersTheDeviceAndForgetsTheSession() {
        roles.forEach { (email, password) ->
            var scenario = startApp()
            compose.signIn(email, password)
            // The session loop registers every signed-in device (a master's too) now and then once a
            // minute: log out right after one of its registrations, not while one is on its way.
            val seen = lastSeen(email, password)
            // Up to 40 s, because the loop repeats about once a minute; a changed last_seen_at
            // marks a finished registration.
            compose.waitFor("the session loop's registration", 40_000) { lastSeen(email, password).let { it != null && it != seen } }
            compose.click("Logout")
            compose.waitForText("Sign in")
            // Unregistering can finish after the screen switches, so this polls until no row is
            // left.
            compose.waitFor("the device unregistered") { deviceTokens(email, password).length() == 0 }
            scenario.close()
            scenario = startApp()
            // The session was forgotten on logout, so after restarting, the restore must end on
            // Sign in.
            compose.waitForNoText("Restoring")
            compose.waitForText("Sign in")
            compose.settle()
            scenario.close()
        }
    }

    @Test fun anUnsupportedVersionPromptsForTheUpdate() {
        // The prompt text below is built from this row's version_name and notes.
        StandIn.upsert("""{"app_versions": [{"id": "app-android", "min_supported_version_code": 30, "version_name": "3.7", "notes": "Faster chat."}]}""")
        startApp()
        compose.waitForText("Install version 3.7 to continue. Faster chat.")
        compose.click("Update")
        // Update must open the APK URL with an ACTION_VIEW intent, read from the application's
        // started activities.
        compose.waitFor("the APK URL opened") { nextStartedActivity()?.let { it.action == Intent.ACTION_VIEW && it.dataString == "https://coins247.test/coins247.apk" } == true }
    }

    @Test fun aPushShowsANotificationWhoseTapOpensTheChat() {
        val customer = StandIn.session("customer@coins247.test", "customer123")
        // The supplier's message is stored before the customer signs in once, so the launch from
        // the notification finds a saved session.
        val chat = runBlocking { SupabaseLive.submitCustomerRequest(customer.accessToken, "chat") }.getOrThrow().requestId
        runBlocking { sendMessage(chat, SUPPLIER_ID, "ready now", false, null, null, null, StandIn.session("supplier@coins247.test", "supplier123").accessToken) }
        startApp().also { compose.signIn("customer@coins247.test", "customer123"); compose.settle() }.close()
        // Feeds a data-only push straight to the messaging service; its request_id names the chat.
        Robolectric.setupService(Coins247MessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("push@fcm.googleapis.com").setData(mapOf("title" to "New message", "body" to "ready now", "request_id" to chat)).build(),
        )
        val notification = postedNotifications().single { it.extras.getString("android.title") == "New message" }
        // Launches with the exact intent that the notification's PendingIntent holds, extras
        // included.
        ActivityScenario.launch<MainActivity>(shadowOf(notification.contentIntent).savedIntent)
        compose.waitForText("ready now")
        // The Message field shows that the tap opened the chat, not the home screen.
        compose.waitForText("Message")
    }
}
