package com.prirozo.supplier

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.robolectric.Robolectric

const val CUSTOMER_ID = "11111111-1111-4111-8111-111111111111"
const val SUPPLIER_ID = "22222222-2222-4222-8222-222222222222"
const val GAME_ALPHA = "aaaaaaaa-0000-4000-8000-000000000001"

/**
 * The Supabase stand-in (stubs/supabase_stub.py) on the loopback port that BuildConfig.SUPABASE_URL
 * names: started once per test run, reseeded by [reset].
 */
object StandIn {
    private val url = URL(BuildConfig.SUPABASE_URL)

    init {
        // Android's HttpURLConnection sends PATCH (status updates, game availability); the JVM's
        // refuses it unless its list of methods has it, in the place of TRACE, which nothing uses.
        HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
            .let { @Suppress("UNCHECKED_CAST") (it.get(null) as Array<String>) }
            .let { methods -> if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH" }
        check(url.host == "127.0.0.1" || url.host == "localhost") { "Build with -Dsupabase.url=http://127.0.0.1:PORT (README)" }
        if (!answering()) {
            val process = ProcessBuilder("python3", "stubs/supabase_stub.py", url.port.toString())
                .redirectErrorStream(true).redirectOutput(File("target/stand-in.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            repeat(100) { if (answering()) return@repeat else Thread.sleep(100) }
        }
    }

    private fun answering() = runCatching { call("GET", "/__stub/pushes"); true }.getOrDefault(false)

    fun call(method: String, path: String, body: String? = null, token: String = BuildConfig.SUPABASE_PUBLISHABLE_KEY): String =
        SupabaseLive.read(SupabaseLive.connection(BuildConfig.SUPABASE_URL + path, method, token, body))

    fun reset() = call("POST", "/__stub/reset")

    fun upsert(json: String) = call("POST", "/__stub/upsert", json)

    fun pushes() = JSONArray(call("GET", "/__stub/pushes"))

    /** Signs in through SupabaseAuth, as SignInCoroutine does. */
    fun session(email: String, password: String) = runBlocking { SupabaseAuth.signIn(email, password).getOrThrow() }
}

/**
 * The rule every screen test uses. Its effects run on the main looper, as on a device: a coroutine
 * that comes back from Dispatchers.IO resumes on the main thread, not on the IO worker.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)

/** Starts the app as its launcher (or a notification tap) does, with an FCM token handed over first. */
fun startApp(requestId: String? = null): ActivityScenario<MainActivity> {
    Robolectric.setupService(Coins247MessagingService::class.java).onNewToken("fcm-token-0123456789abcdef0123")
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    if (requestId != null) intent.putExtra("request_id", requestId)
    return ActivityScenario.launch(intent)
}

/**
 * Waits for [condition], moving the app's clocks on meanwhile: its refresh loops' delays run on the
 * test's frame clock and the main looper's clock, which otherwise lag far behind real time.
 */
fun ComposeTestRule.waitFor(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > end) {
            println("Waited for $what on: " + runCatching { onAllNodes(isRoot())[0].printToString() }.getOrNull())
            throw AssertionError("Timed out waiting for $what")
        }
        mainClock.advanceTimeBy(250)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
    }
}

/** Lets the session loop's first device registration, which runs just after sign-in, finish. */
fun ComposeTestRule.settle() {
    val settled = System.currentTimeMillis() + 3_000
    waitFor("the app to settle") { System.currentTimeMillis() > settled }
}

fun ComposeTestRule.waitForText(text: String) =
    waitFor("\"$text\"") { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoText(text: String) =
    waitFor("no \"$text\"") { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

/** Waits for the enabled node with exactly this text, then taps it. */
fun ComposeTestRule.click(text: String) {
    waitFor("\"$text\" enabled") { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(text).performClick()
}

fun ComposeTestRule.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

/** Signs in on the login screen and waits for the role's screen (its logout button). */
fun ComposeTestRule.signIn(email: String, password: String) {
    waitForText("Sign in")
    type("Email", email)
    type("Password", password)
    click("Sign in")
    waitForText("Logout")
}

/** Answers the gallery picker the app opened with a small image file. */
fun pickImage(scenario: ActivityScenario<MainActivity>, name: String = "photo.jpg") {
    val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name)
    file.outputStream().use {
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
    }
    scenario.onActivity { activity ->
        val shadow = org.robolectric.Shadows.shadowOf(activity)
        val picker = shadow.nextStartedActivityForResult
        shadow.receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
    }
}

/** The next activity the app started (a viewer, WhatsApp), from any of its contexts. */
fun nextStartedActivity(): Intent? =
    org.robolectric.Shadows.shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

fun postedNotifications(): List<android.app.Notification> {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    val manager = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    return org.robolectric.Shadows.shadowOf(manager).allNotifications
}
