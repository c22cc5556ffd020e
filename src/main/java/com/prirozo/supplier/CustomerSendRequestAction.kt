/*
 * Submits a customer's account request when invoked as a no-argument callback, using shared
 * Compose state both for its inputs and for its results. It checks the player name, then the
 * selected game, then the access token, and shows a message for the first check that fails. When
 * all three pass, it launches a coroutine that sets the busy flag, submits the request, updates
 * the balance and messages, and refreshes live data on success. It then clears the busy flag.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CustomerSendRequestAction(
    private val user: AppUser,
    private val scope: CoroutineScope,
    private val coinsText: MutableState<String>,
    private val playerName: MutableState<String>,
    private val result: MutableState<String>,
    private val selectedGame: MutableState<LiveGame?>,
    private val busy: MutableState<Boolean>,
    private val balance: MutableIntState,
    private val customerNotice: MutableState<String?>,
    private val liveGames: MutableState<List<LiveGame>>,
    private val balanceHistory: MutableState<List<LiveBalanceTransaction>>,
    private val customerRequests: MutableState<List<LiveRequest>>,
    private val customerUnreadCount: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Empty or non-numeric coin text becomes 0, which a successful request reports as an empty
        // account request.
        val coins = coinsText.value.toIntOrNull() ?: 0
        val jwt = user.accessToken
        if (playerName.value.isBlank()) {
            result.value = "Player name required"
        } else {
            val game = selectedGame.value
            if (game == null) {
                result.value = "Select an available game"
            } else if (jwt != null && !jwt.isBlank()) {
                scope.launch {
                    busy.value = true
                    val game = selectedGame.value!!
                    val name = playerName.value.trim()
                    val outcome = SupabaseLive.submitCustomerRequest(jwt, "account", game.id, name, coins)
                    if (outcome.isSuccess) {
                        val r = outcome.getOrThrow()
                        // The push notification runs in its own coroutine, so the balance and
                        // message updates do not wait for it.
                        scope.launch { sendRequestPushNotification(jwt, r) }
                        balance.intValue = r.remainingBalance
                        // An insufficient balance is checked before zero coins: for example,
                        // entering 50 with too little balance gives the top-up message naming 50
                        // coins.
                        result.value =
                            if (r.insufficientBalance) "Insufficient balance. Empty account request sent; top up first to load $coins coins."
                            else if (coins == 0) "Empty account request sent. No balance deducted."
                            else "Account request sent with ${r.loadedCoins} coins."
                        customerNotice.value = result.value
                    }
                    // On failure, the balance and customer notice keep their old values, and a
                    // fixed message is shown if the exception has no message.
                    outcome.onFailure { result.value = it.message ?: "Account request failed" }
                    if (outcome.isSuccess) {
                        refreshLiveData(user, balance, result, liveGames, selectedGame, balanceHistory, customerRequests, customerUnreadCount, jwt)
                    }
                    // The busy flag is cleared on both the success path and the failure path.
                    busy.value = false
                }
            } else {
                result.value = "Session expired. Please log in again."
            }
        }
    }
}
