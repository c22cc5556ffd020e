/*
 * Drives the customer's home screen end to end. Each test reseeds StandIn and may first create
 * requests or messages through the data layer with the customer's or supplier's token. It then
 * signs in through the UI and waits for the texts the screen derives. Balances start from the
 * seeded 5000 coins, less whatever account requests loaded, so the expected figures depend on the
 * seed and on the order of the steps. signIn sets scenario, which pickImage later needs to answer
 * the gallery picker.
 */
package com.prirozo.supplier

import android.content.Intent
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerHomeTest {
    @get:Rule val compose = appComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * These getters sign in again on every access, so each use makes a new session.
     */
    private val customer get() = StandIn.session("customer@coins247.test", "customer123")
    private val supplier get() = StandIn.session("supplier@coins247.test", "supplier123")

    @Before fun start() {
        StandIn.reset()
    }

    private fun signIn() {
        scenario = startApp()
        compose.signIn("customer@coins247.test", "customer123")
    }


    @Test fun homeShowsBalanceGamesRequestsAndNotices() {
        // Loading 1000 coins before sign-in lowers the seeded 5000 to 4000, which the home label
        // must show.
        val created = runBlocking { SupabaseLive.submitCustomerRequest(customer.accessToken, "account", GAME_ALPHA, "bob", 1000) }.getOrThrow()
        signIn()
        compose.waitForText("رصيدك: 4000")
        compose.waitForText("account · Alpha Slots · bob · 1000 coins · waiting for a supplier")
        compose.click("الألعاب المتاحة")
        compose.waitForText("🐟 Beta Fish")
        // Raises the balance on the backend while the app is signed in; the screen must notice the
        // change and announce it.
        StandIn.upsert("""{"profiles": [{"id": "$CUSTOMER_ID", "balance_coins": 7000}]}""")
        compose.waitForText("Balance updated: 7000 coins.")
        // The supplier completes the request with a REST PATCH, which StandIn's init enables in
        // the JVM's HttpURLConnection.
        StandIn.call("PATCH", "/rest/v1/requests?id=eq.${created.requestId}", """{"status": "completed"}""", supplier.accessToken)
        compose.waitForText("Account request is now completed.")
        val update = postedNotifications().first { it.extras.getString("android.title") == "Coins247 request update" }
        val tap = org.robolectric.Shadows.shadowOf(update.contentIntent).savedIntent
        // The update notification's tap intent carries the request id in its request_id extra.
        assertEquals(created.requestId, tap.getStringExtra("request_id"))
    }

    @Test fun newAccountChecksNameAndBalance() {
        signIn()
        compose.waitForText("Game: Alpha Slots")
        compose.click("Send request")
        compose.waitForText("Player name required")
        compose.type("Player name", "bob")
        compose.type("Coins", "1000")
        compose.click("Send request")
        compose.waitForText("Account request sent with 1000 coins.")
        // 5000 minus the 1000 just loaded.
        compose.waitForText("رصيدك: 4000")
        compose.type("Player name", "bob2")
        compose.type("Coins", "10000")
        compose.click("Send request")
        // 10000 exceeds the 4000 left, so the request goes out empty and the balance stays at
        // 4000.
        compose.waitForText("Insufficient balance. Empty account request sent; top up first to load 10000 coins.")
        compose.waitForText("رصيدك: 4000")
    }

    @Test fun redeemSendsARedeemRequest() {
        signIn()
        compose.waitForText("Game: Alpha Slots")
        compose.click("Redeem")
        compose.waitForText("Exact player account and redeem coins required")
        compose.type("Exact player account", "bob77")
        compose.type("Redeem coins", "300")
        compose.click("Redeem")
        compose.waitForText("Redeem request sent for 300 coins.")
        compose.waitForText("redeem · Alpha Slots · bob77 · 300 coins · waiting for a supplier")
    }

    @Test fun manualTopUpIsSavedAndOffersWhatsApp() {
        signIn()
        compose.click("إضافة رصيد")
        compose.type("Amount Rs", "5,00")
        compose.click("Send top-up request")
        // Robolectric has no WhatsApp to hand the request to, yet the request is still saved and
        // listed.
        compose.waitForText("Top-up request saved, but WhatsApp is unavailable on this device.")
        compose.waitForText("topup · 0 coins · waiting for a supplier")
    }

    @Test fun balanceHistoryOpensAndCloses() {
        // A 250-coin load leaves 4750; the balance label opens the history, which lists the load
        // as -250.
        runBlocking { SupabaseLive.submitCustomerRequest(customer.accessToken, "account", GAME_ALPHA, "bob", 250) }
        signIn()
        compose.click("رصيدك: 4750")
        compose.waitForText("account: -250 coins")
        compose.click("Close history")
        compose.waitForNoText("Balance history")
    }

    @Test fun chatWithSupplierSendsTextAndImagesAndBlocksPhoneNumbers() {
        signIn()
        compose.click("Start supplier chat")
        compose.waitForText("Message")
        compose.type("Message", "hello supplier")
        compose.click("Send")
        compose.waitForText("Message sent to supplier.")
        // Digits split by a space are still caught as a phone number.
        compose.type("Message", "call 0300 1234567")
        compose.click("Send")
        compose.waitForText("Blocked: phone-number content is not allowed.")
        compose.type("Message", "my number starts 03001")
        compose.click("Send")
        // "03001" alone passes, but its digits are carried into the next message's check.
        compose.waitForText("Message sent to supplier.")
        compose.type("Message", "234567")
        compose.click("Send")
        // "234567" on its own would not be blocked here; together with the previous trailing
        // digits it completes a number.
        compose.waitForText("Blocked: phone-number content is not allowed.")
        // Clears the text so that the next Send carries only the attachment.
        compose.type("Message", "")
        compose.click("Attach")
        compose.click("Gallery")
        // Answers the picker that Gallery opened with a 4x4 PNG named photo.jpg.
        pickImage(scenario)
        compose.waitForText("Attached: photo.jpg")
        compose.click("Send")
        compose.waitForText("Attachment sent to supplier.")
        compose.click("Open image")
        // The image opens through a signed storage URL in the chat-attachments bucket.
        compose.waitFor("the attachment opened") { nextStartedActivity()?.dataString?.contains("/storage/v1/object/sign/chat-attachments/") == true }
        compose.click("Save")
        compose.waitForText("Attachment saved to gallery")
        // Sending also queues a push whose event_type is message.
        assertTrue(StandIn.pushes().toString().contains("\"event_type\":\"message\""))
    }

    @Test fun unreadSupplierMessagesAreCountedUntilTheChatOpens() {
        // The supplier's message exists before sign-in, so the home counts it as unread until
        // opening the chat marks it read.
        val chat = runBlocking { SupabaseLive.submitCustomerRequest(customer.accessToken, "chat") }.getOrThrow()
        runBlocking { sendMessage(chat.requestId, SUPPLIER_ID, "your account is ready", false, null, null, null, supplier.accessToken) }
        signIn()
        compose.waitForText("1 unread")
        compose.click("Open supplier chat")
        compose.waitForText("your account is ready")
        compose.waitForNoText("1 unread")
    }
}
