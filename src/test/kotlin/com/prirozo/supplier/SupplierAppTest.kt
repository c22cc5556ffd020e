/*
 * Runs the supplier app end to end under Robolectric. Each test seeds data through customer-side
 * calls or StandIn, launches MainActivity and signs in as the supplier. It then checks the Compose
 * tree, StandIn's REST responses, recorded pushes or posted notifications. Data created before
 * signIn must show up in the first inbox load, while data created afterwards must be picked up
 * while the app runs.
 */
package com.prirozo.supplier

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupplierAppTest {
    /**
     * scenario is assigned only in signIn or through startApp, so a test must call one of them
     * before closing or using it.
     */
    @get:Rule val compose = appComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * These are getters, so StandIn.session is called again on each use rather than kept from an
     * earlier test.
     */
    private val customer get() = StandIn.session("customer@coins247.test", "customer123")
    private val supplier get() = StandIn.session("supplier@coins247.test", "supplier123")

    @Before fun start() {
        StandIn.reset()
    }

    /**
     * requestId is passed on to startApp; the notification test calls startApp itself with a real
     * id instead.
     */
    private fun signIn(requestId: String? = null) {
        scenario = startApp(requestId)
        compose.signIn("supplier@coins247.test", "supplier123")
    }


    /**
     * Returns the new request's id, and getOrThrow fails the test at once if the submission fails.
     */
    private fun customerRequest(coins: Int = 1000, player: String = "bob") =
        runBlocking { SupabaseLive.submitCustomerRequest(customer.accessToken, "account", GAME_ALPHA, player, coins) }.getOrThrow().requestId

    /**
     * Opens a "chat" request and returns its id. The image is uploaded only when attachment is
     * given, and only then does the message carry a path and the "image" kind.
     */
    private fun customerChat(text: String, attachment: String? = null): String = runBlocking {
        val token = customer.accessToken
        val chat = SupabaseLive.submitCustomerRequest(token, "chat").getOrThrow().requestId
        val path = attachment?.let { uploadChatAttachment(chat, 3, "image/png", it, ByteArrayInputStream(byteArrayOf(1, 2, 3)), token).getOrThrow() }
        sendMessage(chat, CUSTOMER_ID, text, false, null, path, path?.let { "image" }, token).getOrThrow()
        chat
    }

    @Test fun inboxShowsOneRowPerCustomerAndNoticesNewRequests() {
        customerRequest()
        customerChat("need help")
        signIn()
        compose.waitForText("bob · new message")
        compose.waitForText("account · Alpha Slots · bob · 1000 coins · new")
        customerRequest(500, "amy")
        compose.waitForText("1 new customer request received.")
        compose.waitForText("account · Alpha Slots · amy · 500 coins · new")
        // Both account requests come from the same customer session, so this needs amy's request
        // to replace bob's in that customer's single row rather than add a second one.
        assertEquals(1, compose.onAllNodes(hasText("Alpha Slots", substring = true)).fetchSemanticsNodes().size)
        assertTrue(postedNotifications().any { it.extras.getString("android.title") == "New Coins247 request" })
    }

    @Test fun aRevokedSessionLogsOut() {
        signIn()
        // Marks the signed-in supplier's profile as revoked while the app runs; the sign-in screen
        // must come back.
        StandIn.upsert("""{"profiles": [{"id": "$SUPPLIER_ID", "session_revoked_at": "2099-01-01T00:00:00Z"}]}""")
        compose.waitForText("Sign in")
    }

    @Test fun tappingARowClaimsTheCustomerAndOpensTheChat() {
        customerRequest()
        customerChat("need help")
        signIn()
        compose.click("bob · new message")
        compose.waitForText("need help")
        val rows = JSONArray(StandIn.call("GET", "/rest/v1/requests?select=supplier_id,status", token = supplier.accessToken))
        // Two rows exist, the account request and the chat, and opening the chat must have claimed
        // both for this supplier.
        assertEquals(List(2) { SUPPLIER_ID }, List(rows.length()) { rows.getJSONObject(it).getString("supplier_id") })
        // Polls until the supplier has no unread chats left, which shows the opened chat was
        // marked read.
        compose.waitFor("the chat read") { runBlocking { loadSupplierUnreadChatIds(supplier.accessToken) }.getOrThrow().isEmpty() }
    }

    @Test fun aFailedClaimShowsItsMessage() {
        val id = customerRequest()
        // Assigning another supplier before sign-in makes the later claim fail.
        StandIn.upsert("""{"requests": [{"id": "$id", "supplier_id": "99999999-9999-4999-8999-999999999999"}]}""")
        signIn()
        compose.click("bob")
        compose.waitForText("This customer is already claimed by another supplier")
    }

    @Test fun chatSendsAccountDetailsAttachmentsAndStatus() {
        customerRequest()
        customerChat("my photo", attachment = "shot.png")
        signIn()
        compose.click("bob · new message")
        compose.click("Open image")
        compose.waitFor("the attachment opened") { nextStartedActivity()?.dataString?.contains("shot.png?token=") == true }
        compose.click("Attach")
        pickImage(scenario)
        compose.waitForText("Attached: photo.jpg")
        // The login's surrounding spaces must be trimmed in the sent text, while the space inside
        // the password is kept.
        compose.type("Account login", " bob_login ")
        compose.type("Account password", "pw 1")
        compose.click("Send account")
        compose.waitForText("Username: bob_login\nPassword: pw 1\nLoad: 1000 coins")
        compose.waitForText("Status: completed")
        // One "Open image" belongs to the customer's message and the second to the account message
        // that carries the picked photo.
        compose.waitFor("the attachment sent with the account") { compose.onAllNodes(hasText("Open image")).fetchSemanticsNodes().size == 2 }
        val push = StandIn.pushes().getJSONObject(0)
        assertEquals(listOf("message", SUPPLIER_ID), listOf(push.getString("event_type"), push.getString("sender_id")))
        compose.click("Rejected")
        compose.waitForText("Status: rejected")
        compose.click("← Inbox")
        compose.waitForText("account · Alpha Slots · bob · 1000 coins · rejected")
    }

    @Test fun gamesListSwitchesAvailabilityAndAddsGames() {
        signIn()
        compose.click("Games")
        compose.waitForText("Gamma Keno")
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitFor("Alpha Slots unavailable") {
            // Compares the raw response text, so the JSON spacing must match exactly.
            StandIn.call("GET", "/rest/v1/games?id=eq.$GAME_ALPHA&select=is_available", token = supplier.accessToken) == "[{\"is_available\": false}]"
        }
        compose.type("New game", "Delta Poker")
        compose.click("Add")
        compose.waitForText("🎮 Delta Poker")
    }

    @Test fun accountingSummaryCountsThisSuppliersCompletedRequests() {
        val id = customerRequest(1000)
        runBlocking {
            // The request has to be claimed before this supplier can complete it and have it
            // counted in the summary.
            claimRequestResult(id, supplier.accessToken).getOrThrow()
            updateRequestStatus(id, "completed", supplier.accessToken).getOrThrow()
        }
        signIn()
        compose.waitForText("Recharge 1000 · Redeem 0 · Total 1000 coins")
    }

    @Test fun aNotificationTapClaimsAndOpensItsRequest() {
        val id = customerRequest()
        signIn()
        compose.settle()
        // Closing and relaunching with the id acts like tapping that request's notification, which
        // must claim it.
        scenario.close()
        scenario = startApp(id)
        compose.waitForText("Opened from notification")
        compose.waitForText("Status: new")
        assertEquals(SUPPLIER_ID, JSONArray(StandIn.call("GET", "/rest/v1/requests?select=supplier_id", token = supplier.accessToken)).getJSONObject(0).getString("supplier_id"))
    }
}
