/*
 * Fetches the supplier's home data at the same time and checks whether the session has been
 * revoked. It then rebuilds the shared inbox list and notifies about requests it has not seen
 * before. It may also open a chat that a notification is waiting for. The Ref and MutableState
 * arguments are caller-owned and carry state between refreshes. Of these, knownRequestIds and
 * primed decide what counts as new, and notificationOpenPending keeps a notification open attempt
 * alive across calls.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads games, requests, unread chats, accounting and profile in parallel and refreshes the inbox.

internal suspend fun CoroutineScope.loadSupplierData(
    user: AppUser,
    onLogout: () -> Unit,
    primed: Ref.BooleanRef,
    context: Context,
    knownRequestIds: Ref.ObjectRef<Set<String>>,
    inboxRequests: SnapshotStateList<CustomerRequest>,
    notificationOpenPending: Ref.BooleanRef,
    token: String,
    onNotificationHandled: () -> Unit,
    accounting: MutableState<SupplierAccountingSummary?>,
    syncMessage: MutableState<String>,
    supplierNotice: MutableState<String?>,
    notificationRequestId: String?,
    selected: MutableState<CustomerRequest?>,
    screen: MutableState<String>,
) {
    // All five calls start before any await, so the total wait is roughly that of the slowest call
    // rather than their sum.
    val gamesDeferred = async { customerHomeGamesCall(token) }
    val requestsDeferred = async { customerHomeRequestsCall(token) }
    val unreadDeferred = async { loadSupplierUnreadChatIds(token) }
    val accountingDeferred = async { SupabaseLive.loadSupplierAccountingSummary(token, user.userId) }
    val profileDeferred = async { customerHomeProfileCall(token, user) }

    val games = gamesDeferred.await()
    val requests = requestsDeferred.await()
    // A failed unread lookup is treated as no unread chats here; its error is read again when the
    // sync message is built.
    val unreadChatRequestIds = unreadDeferred.await().getOrDefault(emptySet())
    val accountingResult = accountingDeferred.await()
    // On failure the previous accounting summary stays in place instead of being cleared.
    if (accountingResult.isSuccess) accounting.value = accountingResult.getOrThrow()
    val profile = profileDeferred.await().getOrNull()
    // A timestamp that cannot be parsed becomes null, which skips the revocation check.
    val revokedAtEpochSeconds = profile?.sessionRevokedAt?.let {
        runCatching { Instant.parse(it).epochSecond }.getOrNull()
    }
    // For example, a session issued at 1000 and revoked at 1000 logs out, but one revoked at 999
    // does not; an issued time of 0 never triggers logout.
    if (
        revokedAtEpochSeconds != null &&
        user.sessionIssuedAtEpochSeconds > 0 &&
        revokedAtEpochSeconds >= user.sessionIssuedAtEpochSeconds
    ) {
        syncMessage.value = "This session was revoked by the master. Please log in again."
        onLogout()
        // Returning here leaves the inbox, known ids and primed flag untouched.
        return
    }

    if (games.isSuccess && requests.isSuccess) {
        val gameNames = games.getOrDefault(emptyList()).associate { it.id to it.name }
        val liveRequests = requests.getOrDefault(emptyList())
        // Requests not seen in an earlier refresh; balance requests never raise a notice.
        val newRequests = liveRequests.filter {
            it.id !in knownRequestIds.element && it.requestType != "balance"
        }
        // On the first successful load primed is false, so existing requests only seed the known
        // ids and raise no notice.
        if (primed.element && newRequests.isNotEmpty()) {
            val notice = "${newRequests.size} new customer request${if (newRequests.size == 1) "" else "s"} received."
            supplierNotice.value = notice
            notifyUser(
                context,
                "New Coins247 request",
                notice,
                newRequests.firstOrNull()?.id,
            )
        }
        // The known set is replaced by the current live ids, so an id that drops out and later
        // returns counts as new again.
        knownRequestIds.element = liveRequests.map { it.id }.toSet()
        val collapsed = collapseCustomerRequests(liveRequests, gameNames, unreadChatRequestIds)
        inboxRequests.clear()
        inboxRequests.addAll(collapsed)
        // A pending notification opens its request's chat once the live data contains it;
        // it stays pending until the claim succeeds.
        var openedFromNotification = false
        if (notificationOpenPending.element) {
            // Match by the live request's customer first, then by request or chat id.
            val target = liveRequests.firstOrNull { it.id == notificationRequestId }
                ?.let { live -> collapsed.firstOrNull { it.customerId == live.customerId } }
                ?: collapsed.firstOrNull {
                    it.id == notificationRequestId || it.chatId == notificationRequestId
                }
            if (target != null) {
                // Navigation happens only after the claim succeeds; on failure the flag stays set
                // and the next refresh retries.
                val claim = claimRequestResult(target.id, token)
                if (claim.isSuccess) {
                    selected.value = target.copy(unread = false)
                    screen.value = "chat"
                    notificationOpenPending.element = false
                    onNotificationHandled()
                    openedFromNotification = true
                } else {
                    syncMessage.value = "Could not open notification: ${claim.exceptionOrNull()?.message ?: "request unavailable"}"
                }
            }
        }
        syncMessage.value = when {
            openedFromNotification -> "Opened from notification"
            // While a notification is pending, do not overwrite its message with an unread-chat warning.
            !notificationOpenPending.element -> unreadDeferred.await().exceptionOrNull()
                ?.let { "Unread chats unavailable: ${it.message ?: "check chat permissions"}" }
                .orEmpty()
            else -> syncMessage.value
        }
        // Set only after a successful load, so a failed first load still gives no notices next
        // time.
        primed.element = true
    } else {
        // A requests error is reported ahead of a games error.
        syncMessage.value = requests.exceptionOrNull()?.message ?: games.exceptionOrNull()?.message ?: "Could not load live requests"
    }
}
