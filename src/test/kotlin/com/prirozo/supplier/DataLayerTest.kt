/*
 * Tests the data layer directly on the JVM, without Robolectric, by running the suspend functions
 * through runBlocking and checking the Result values they return against StandIn's reseeded
 * backend. Each test starts with a reset and fresh customer and supplier sessions, then builds its
 * own requests, messages or rows. Some tests inject rows, or a narrowed schema, with upsert to
 * reach edge cases. Failures are compared by exception message, so the exact wording is pinned
 * down here. So are the ordering and null handling, and the pure helpers that block phone numbers
 * and collapse the inbox.
 */
package com.prirozo.supplier

import java.io.ByteArrayInputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules the jobs rest on, through SupabaseLive, SupabaseGames and SupabaseAuth against the stand-in. */
class DataLayerTest {
    private lateinit var customer: SupabaseSession
    private lateinit var supplier: SupabaseSession

    @Before fun signIn() {
        StandIn.reset()
        customer = StandIn.session("customer@coins247.test", "customer123")
        supplier = StandIn.session("supplier@coins247.test", "supplier123")
    }

    /**
     * Bridges the suspend, Result-returning functions into plain test code; a failure stays inside
     * the Result for the caller to inspect.
     */
    private fun <T> call(block: suspend () -> Result<T>): Result<T> = runBlocking { block() }

    /**
     * Always the customer's request, on GAME_ALPHA for player bob; coins stays null for types that
     * carry none.
     */
    private fun request(type: String, coins: Int? = null) =
        call { SupabaseLive.submitCustomerRequest(customer.accessToken, type, GAME_ALPHA, "bob", coins) }.getOrThrow()

    @Test fun signInChecksThePasswordAndCarriesRoleAndIssueTime() {
        assertEquals("customer", customer.role)
        // The issue time must lie 0 to 5 s before now, counted in epoch seconds.
        assertTrue(System.currentTimeMillis() / 1000 - customer.issuedAtEpochSeconds in 0..5)
        assertEquals("Invalid login credentials", call { SupabaseAuth.signIn("customer@coins247.test", "nope") }.exceptionOrNull()?.message)
        // A refresh must return a session for the same user.
        assertEquals(customer.userId, call { SupabaseAuth.refresh(customer.refreshToken) }.getOrThrow().userId)
    }

    @Test fun profileReadsSessionRevokedAtAndFallsBackWithoutIt() {
        StandIn.upsert("""{"profiles": [{"id": "$CUSTOMER_ID", "session_revoked_at": "2030-01-01T00:00:00Z"}]}""")
        val profile = call { SupabaseLive.loadProfile(customer.accessToken, customer.userId) }.getOrThrow()
        assertEquals(listOf("Ali Customer", "customer", "5000", "2030-01-01T00:00:00Z"),
            listOf(profile.displayName, profile.role, "${profile.balanceCoins}", profile.sessionRevokedAt))
        // With session_revoked_at left out of the profiles schema, loadProfile must return null
        // for it instead of failing.
        StandIn.upsert("""{"schema": {"profiles": ["id", "display_name", "role", "balance_coins", "coin_rate"]}}""")
        assertNull(call { SupabaseLive.loadProfile(customer.accessToken, customer.userId) }.getOrThrow().sessionRevokedAt)
        // Loading another user's profile with the customer's token fails as Profile not found.
        assertEquals("Profile not found", call { SupabaseLive.loadProfile(customer.accessToken, SUPPLIER_ID) }.exceptionOrNull()?.message)
    }

    @Test fun openOnlyRequestsLeaveOutCompletedAndRejectedOnes() {
        val first = request("account", 100).requestId
        val second = request("redeem", 50).requestId
        val third = request("topup").requestId
        call { updateRequestStatus(first, "completed", supplier.accessToken) }.getOrThrow()
        call { updateRequestStatus(second, "rejected", supplier.accessToken) }.getOrThrow()
        // openOnly leaves out the completed and the rejected request.
        assertEquals(listOf(third), call { SupabaseLive.loadRequests(supplier.accessToken, openOnly = true) }.getOrThrow().map { it.id })
        // Without the filter all three come back, last created first.
        assertEquals(listOf(third, second, first), call { SupabaseLive.loadRequests(customer.accessToken) }.getOrThrow().map { it.id })
    }

    @Test fun messagesComeOldestFirstWithoutExpiredOnesWhichThePurgeRemoves() {
        val chat = request("chat").requestId
        call { sendMessage(chat, CUSTOMER_ID, "first", false, null, null, null, customer.accessToken) }.getOrThrow()
        call { sendMessage(chat, SUPPLIER_ID, "second", false, chat, null, null, supplier.accessToken) }.getOrThrow()
        // A row injected with a delete_after already in the past.
        StandIn.upsert("""{"messages": [{"id": "m-old", "request_id": "$chat", "sender_id": "$CUSTOMER_ID", "body": "gone",
            "created_at": "2020-01-01T00:00:00Z", "delete_after": "2020-01-02T00:00:00Z"}]}""")
        // Oldest first, and the expired row is hidden even before any purge.
        assertEquals(listOf("first", "second"), call { SupabaseLive.loadMessages(customer.accessToken, chat) }.getOrThrow().map { it.body })
        call { SupabaseLive.loadMessages(customer.accessToken, chat, purgeExpired = true) }.getOrThrow()
        // purgeExpired deletes the row from the table, not only from the result.
        assertFalse(StandIn.call("GET", "/rest/v1/messages?select=id", token = customer.accessToken).contains("m-old"))
        assertEquals("Invalid chat id", call { purgeExpiredChatMedia("not-a-chat", customer.accessToken) }.exceptionOrNull()?.message)
    }

    @Test fun emptyColumnsReadBackEmptyNotAsTheTextNull() {
        val chat = call { SupabaseLive.submitCustomerRequest(customer.accessToken, "chat") }.getOrThrow().requestId
        call { sendMessage(chat, CUSTOMER_ID, null, false, null, "$chat/a.jpg", "image", customer.accessToken) }.getOrThrow()
        call { sendMessage(chat, CUSTOMER_ID, "hi", false, null, null, null, customer.accessToken) }.getOrThrow()
        val messages = call { SupabaseLive.loadMessages(customer.accessToken, chat) }.getOrThrow()
        // Absent columns come back as Kotlin null, not the text null: the attachment message has
        // no body, and the text message has no attachment path or delete_after.
        assertEquals(listOf(null, "image", "hi", null, null), with(messages) { listOf(first().body, first().attachmentKind, last().body, last().attachmentPath, last().deleteAfter) })
        val request = call { SupabaseLive.loadRequests(customer.accessToken) }.getOrThrow().single()
        // A chat request with no supplier, game, alias or message reads all four as null.
        assertEquals(listOf(null, null, null, null), listOf(request.supplierId, request.gameId, request.playerAlias, request.message))
        // An explicit JSON null in note must also read back as null.
        StandIn.upsert("""{"balance_transactions": [{"id": "t-1", "customer_id": "$CUSTOMER_ID", "transaction_type": "bonus", "coins_delta": 5, "note": null, "created_at": "2020-01-01T00:00:00Z"}]}""")
        assertEquals(null, call { SupabaseLive.loadBalanceHistory(customer.accessToken, customer.userId) }.getOrThrow().single().note)
    }

    @Test fun anAccountRequestLoadsCoinsOnlyWhenTheBalanceCoversThem() {
        val loaded = request("account", 1200)
        // 1200 of the seeded 5000 loads, leaving 3800 with no shortage flag.
        assertEquals(listOf(1200, 3800, 0), listOf(loaded.loadedCoins, loaded.remainingBalance, if (loaded.insufficientBalance) 1 else 0))
        val short = request("account", 9000)
        // 9000 exceeds 3800, so nothing loads, the balance stays at 3800 and the flag is set.
        assertEquals(listOf(0, 3800, 1), listOf(short.loadedCoins, short.remainingBalance, if (short.insufficientBalance) 1 else 0))
        val history = call { SupabaseLive.loadBalanceHistory(customer.accessToken, customer.userId) }.getOrThrow()
        // Only the request that loaded coins writes a history row.
        assertEquals(listOf("account" to -1200), history.map { it.transactionType to it.coinsDelta })
    }

    @Test fun aClaimTakesTheWholeCustomerThread() {
        val account = request("account", 10).requestId
        request("chat")
        // Claiming one request assigns the supplier to every request of that customer, the chat
        // included.
        call { claimRequestResult(account, supplier.accessToken) }.getOrThrow()
        assertEquals(setOf(SUPPLIER_ID), call { SupabaseLive.loadRequests(supplier.accessToken) }.getOrThrow().map { it.supplierId }.toSet())
        // A well-formed id that matches no row.
        assertEquals("Request not found", call { claimRequestResult("aaaaaaaa-aaaa-4aaa-8aaa-aaaaaaaaaaaa", supplier.accessToken) }.exceptionOrNull()?.message)
        val other = StandIn.session("customer@coins247.test", "customer123")
        // Even with a fresh session, a customer cannot claim a request.
        assertEquals("Not allowed for this account", call { claimRequestResult(account, other.accessToken) }.exceptionOrNull()?.message)
    }

    @Test fun unreadIdsAndCountsFollowReadReceipts() {
        val chat = request("chat").requestId
        call { sendMessage(chat, SUPPLIER_ID, "hi", false, chat, null, null, supplier.accessToken) }.getOrThrow()
        call { sendMessage(chat, CUSTOMER_ID, "hello", false, chat, null, null, customer.accessToken) }.getOrThrow()
        // Only the supplier's message counts for the customer; the customer's own reply does not.
        assertEquals(1, call { loadCustomerUnreadMessageCountResult(chat, customer.accessToken) }.getOrThrow())
        assertEquals(setOf(chat), call { loadSupplierUnreadChatIds(supplier.accessToken) }.getOrThrow())
        // Each side marks the chat read under its own id; afterwards both the count and the id set
        // are empty.
        call { markChatRead(chat, CUSTOMER_ID, customer.accessToken) }.getOrThrow()
        call { markChatRead(chat, SUPPLIER_ID, supplier.accessToken) }.getOrThrow()
        assertEquals(0, call { loadCustomerUnreadMessageCountResult(chat, customer.accessToken) }.getOrThrow())
        assertEquals(emptySet<String>(), call { loadSupplierUnreadChatIds(supplier.accessToken) }.getOrThrow())
        // A reader id that is not a UUID is refused.
        assertEquals("Invalid reader id", call { markChatRead(chat, "me", customer.accessToken) }.exceptionOrNull()?.message)
    }

    @Test fun attachmentsAreCheckedAndASignedUrlDownloadsWhatWasUploaded() {
        val chat = request("chat").requestId
        val bytes = "picture".toByteArray()
        // The declared size and content type are what get checked, not the 7 bytes actually
        // streamed.
        fun upload(chatId: String, size: Long, type: String) =
            call { uploadChatAttachment(chatId, size, type, "my photo.png", ByteArrayInputStream(bytes), customer.accessToken) }
        assertEquals("Invalid chat id", upload("chat", 7, "image/png").exceptionOrNull()?.message)
        assertEquals("Attachment must be between 1 byte and 25 MB", upload(chat, 0, "image/png").exceptionOrNull()?.message)
        // One byte over 25 × 1,048,576 = 26,214,400.
        assertEquals("Attachment must be between 1 byte and 25 MB", upload(chat, 26_214_401, "image/png").exceptionOrNull()?.message)
        assertEquals("Only image and video attachments are supported", upload(chat, 7, "application/pdf").exceptionOrNull()?.message)
        val path = upload(chat, 7, "image/webp").getOrThrow()
        // The file is filed under the chat's folder, with the space in its name turned into an
        // underscore.
        assertTrue(path.startsWith("$chat/") && path.endsWith("-my_photo.png"))
        // The supplier, not only the uploader, can sign the path, and the URL downloads the same
        // bytes.
        val url = call { createSignedAttachmentUrlResult(path, supplier.accessToken) }.getOrThrow()
        assertEquals("picture", URL(url).readText())
        // A path without a chat folder is refused.
        assertEquals("Invalid attachment path", call { createSignedAttachmentUrlResult("photo.png", customer.accessToken) }.exceptionOrNull()?.message)
    }

    @Test fun gamesAreCachedUntilAnAddOrAvailabilityChangeClearsTheCache() {
        val token = supplier.accessToken
        assertEquals(listOf("Alpha Slots", "Beta Fish", "Gamma Keno"), call { SupabaseGames.load(token) }.getOrThrow().map { it.name })
        StandIn.upsert("""{"games": [{"id": "aaaaaaaa-0000-4000-8000-000000000002", "name": "Beta Fish", "emoji": "🐟", "is_available": false}]}""")
        // Changed on the backend, but the cached list still reports Beta Fish as available.
        assertTrue(call { SupabaseGames.load(token) }.getOrThrow()[1].isAvailable)
        call { SupabaseGames.addGame(token, " Delta Poker ") }.getOrThrow()
        // The new game shows after an add, so adding cleared the cache; Delta Poker lands second,
        // so the order is not alphabetical by name.
        assertEquals(listOf("Alpha Slots", "Delta Poker", "Beta Fish", "Gamma Keno"), call { SupabaseGames.load(token) }.getOrThrow().map { it.name })
        call { SupabaseGames.setAvailability(token, GAME_ALPHA, false) }.getOrThrow()
        // A change of availability also clears the cache.
        assertFalse(call { SupabaseGames.load(token) }.getOrThrow().first { it.id == GAME_ALPHA }.isAvailable)
        assertEquals("Only suppliers can add games", call { SupabaseGames.addGame(customer.accessToken, "Nope") }.exceptionOrNull()?.message)
    }

    @Test fun phoneNumbersAreBlockedAlsoWhenSplitOverTwoMessages() {
        // Spaces, dashes and a +92 prefix don't hide a number.
        assertTrue(containsBlockedPhoneFragment("call +92 300-123 4567", ""))
        // Short numbers scattered among words are not taken for a phone number.
        assertFalse(containsBlockedPhoneFragment("load 10000 coins for 250 players", ""))
        // Collects the digits at the end of the text across spaces: "0300 12" gives 030012.
        assertEquals("030012", trailingDigits("my number 0300 12"))
        // Appended to the previous message's trailing digits, 34567 completes a number.
        assertTrue(containsBlockedPhoneFragment("34567", trailingDigits("my number 0300 12")))
        assertFalse(containsBlockedPhoneFragment("ok thanks", trailingDigits("my number 0300 12")))
    }

    @Test fun theInboxHasOneRowPerCustomerWithItsChat() {
        // Builds a request with no supplier and no message, status new and 5 coins.
        fun live(id: String, customer: String, type: String) = LiveRequest(id, customer, null, type, GAME_ALPHA, "p-$id", 5, null, "new")
        val rows = collapseCustomerRequests(
            listOf(live("3", "c1", "redeem"), live("2", "c1", "chat"), live("1", "c2", "account")),
            mapOf(GAME_ALPHA to "Alpha Slots"),
            setOf("2"),
        )
        // c1's redeem and chat collapse into one row under id 3, with chat 2; c2 has no chat
        // request, so its account request's own id fills chatId.
        assertEquals(listOf("3" to "2", "1" to "1"), rows.map { it.id to it.chatId })
        // c1's row is unread because its chat id 2 is in the unread set.
        assertEquals(listOf(true, false), rows.map { it.unread })
        // c1's row, whose id is the redeem request, is flagged as redeem.
        assertEquals(listOf(true, false), rows.map { it.isRedeem })
    }
}
