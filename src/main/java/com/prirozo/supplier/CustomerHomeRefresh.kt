/*
 * Fetches the customer's profile, the available games and the requests in parallel, and pushes
 * them into Compose state only when all three succeed. The Ref holders carry the last balance, the
 * request statuses and a first-run flag across calls. From the second refresh on, a changed
 * balance or request status raises an in-app notice and a notification. The snapshot is saved
 * last, after those comparisons have used the old values.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun customerHomeRefresh(
    refreshInitialized: Ref.BooleanRef,
    lastCustomerBalance: Ref.IntRef,
    context: Context,
    token: String,
    lastRequestStatuses: Ref.ObjectRef<Map<String, String>>,
    user: AppUser,
    customerNotice: MutableState<String?>,
    balance: MutableIntState,
    liveGames: MutableState<List<LiveGame>>,
    selectedGame: MutableState<LiveGame?>,
    customerRequests: MutableState<List<LiveRequest>>,
    customerUnreadCount: MutableIntState,
) {
    // coroutineScope waits for all three async loads to finish before it returns.
    coroutineScope {
        val profileResult = async { SupabaseLive.loadProfile(token, user.userId) }
        val gamesResult = async { SupabaseGames.load(token) }
        val requestsResult = async { SupabaseLive.loadRequests(token) }
        // A failed load ends the refresh early and leaves every state and the snapshot unchanged.
        val profile = profileResult.await().getOrNull() ?: return@coroutineScope
        val games = gamesResult.await().getOrNull()?.filter { it.isAvailable } ?: return@coroutineScope
        val requests = requestsResult.await().getOrNull() ?: return@coroutineScope
        // Skipped on the first call, when there is no earlier balance to compare with.
        if (refreshInitialized.element && profile.balanceCoins != lastCustomerBalance.element) {
            customerNotice.value = "Balance updated: ${profile.balanceCoins} coins."
            notifyUser(context, "Coins247 balance updated", "Balance is now ${profile.balanceCoins} coins.")
        }
        if (refreshInitialized.element) {
            // First request whose status differs from the one seen on the previous refresh
            val statusChange = requests.firstOrNull { request ->
                val previousStatus = lastRequestStatuses.element[request.id]
                // A request missing from the last snapshot has no previous status, so new requests
                // raise no notice.
                previousStatus != null && previousStatus != request.status
            }
            if (statusChange != null) {
                val requestLabel = statusChange.requestType.replaceFirstChar { it.uppercase() }
                customerNotice.value = "$requestLabel request is now ${requestStatusLabel(statusChange.status)}."
                notifyUser(context, "Coins247 request update", customerNotice.value ?: "", statusChange.id)
            }
        }
        balance.intValue = profile.balanceCoins
        liveGames.value = games
        // Keeps the current selection while its id is still listed; otherwise picks the first
        // game, or null if the list is empty.
        if (selectedGame.value == null || games.none { game -> game.id == selectedGame.value?.id }) {
            selectedGame.value = games.firstOrNull()
        }
        customerRequests.value = requests
        refreshCustomerUnreadCount(customerUnreadCount, token, requests)
        lastCustomerBalance.element = profile.balanceCoins
        lastRequestStatuses.element = requests.associate { request -> request.id to request.status }
        refreshInitialized.element = true
    }
}
