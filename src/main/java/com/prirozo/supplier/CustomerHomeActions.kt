/*
 * Supplies the customer home's click handlers, dropdown content, labels and the suspend routines
 * that reload or change its data. The handlers are small classes or lambdas that close over the
 * screen's MutableState holders and only set them, so the screen composable stays the single owner
 * of the state. refreshLiveData reloads the balance, the games, the requests with their unread
 * count, and the history in that order, and each step ignores the others' failures.
 * redeemCustomerCoins submits one request and then writes the same kind of holders.
 */
package com.prirozo.supplier

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Opens the balance history. */
internal class CustomerHomeHistoryClick(private val historyOpen: MutableState<Boolean>) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed straight to an onClick parameter.
     */
    override fun invoke() {
        historyOpen.value = true
    }
}

/** Opens the available-games menu. */
internal class CustomerHomeGamesMenuClick(private val availableGamesMenuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        availableGamesMenuOpen.value = true
    }
}

/** Closes the available-games menu. */
internal class CustomerHomeGamesMenuDismiss(private val availableGamesMenuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        availableGamesMenuOpen.value = false
    }
}

/**
 * Builds a handler that closes the account-game menu and leaves the selection as it was.
 */
internal fun closeAccountGameMenu(accountGameMenuOpen: MutableState<Boolean>): () -> Unit =
    { accountGameMenuOpen.value = false }

@Composable
internal fun accountGameButtonContent(selectedGame: MutableState<LiveGame?>) {
    Text(selectedGameButtonLabel(selectedGame.value))
}

/** One item a game; picking one selects it and closes the menu. */
@Composable
internal fun accountGameMenuItems(
    liveGames: MutableState<List<LiveGame>>,
    selectedGame: MutableState<LiveGame?>,
    accountGameMenuOpen: MutableState<Boolean>,
) {
    // Items follow the order of liveGames, and an empty list gives an empty menu. The click sets
    // the selection and closes the menu in one tap.
    liveGames.value.forEach { game ->
        DropdownMenuItem(
            text = { Text("${game.emoji} ${game.name}") },
            onClick = {
                selectedGame.value = game
                accountGameMenuOpen.value = false
            },
        )
    }
}

/**
 * Stores the raw text, and nothing here checks it. The coins handler below works the same way, so
 * the text need not be a number.
 */
internal fun playerNameChanged(playerName: MutableState<String>): (String) -> Unit = { playerName.value = it }

@Composable
internal fun playerNameLabel() = Text("Player name")

internal fun coinsTextChanged(coinsText: MutableState<String>): (String) -> Unit = { coinsText.value = it }

@Composable
internal fun coinsTextLabel() = Text("Coins")

/** The customer-facing word for a request status. */
internal fun requestStatusLabel(status: String): String = when (status) {
    "new" -> "waiting for a supplier"
    "in_progress" -> "in progress"
    else -> status.replace('_', ' ')
}

/** Counts the supplier's messages the customer has not read in the shared chat, if there is one. */
internal suspend fun refreshCustomerUnreadCount(
    customerUnreadCount: MutableIntState,
    token: String,
    requests: List<LiveRequest>,
) {
    // Only the first request of type "chat" counts. With no chat, the counter keeps its old value
    // instead of dropping to zero.
    val chat = requests.firstOrNull { it.requestType == "chat" } ?: return
    // A failed count also leaves the previous number in place.
    loadCustomerUnreadMessageCountResult(chat.id, token).onSuccess { customerUnreadCount.intValue = it }
}

/** Reloads balance, games, requests, unread count and history after a request changed them. */
internal suspend fun refreshLiveData(
    user: AppUser,
    balance: MutableIntState,
    result: MutableState<String>,
    liveGames: MutableState<List<LiveGame>>,
    selectedGame: MutableState<LiveGame?>,
    balanceHistory: MutableState<List<LiveBalanceTransaction>>,
    customerRequests: MutableState<List<LiveRequest>>,
    customerUnreadCount: MutableIntState,
    token: String,
) {
    // On failure the note is appended to the current result text instead of replacing it. For
    // example, "Redeem request sent for 50 coins." becomes "Redeem request sent for 50 coins.
    // Balance could not be refreshed."
    SupabaseLive.loadProfile(token, user.userId)
        .onSuccess { balance.intValue = it.balanceCoins }
        .onFailure { result.value = "${result.value} Balance could not be refreshed." }
    customerHomeGamesCall(token).onSuccess { games ->
        liveGames.value = games.filter { it.isAvailable }
        // This also covers no selection at all, because a null id matches no game. Example:
        // selected id 3 has dropped out and the available ids are [5, 7], so 5 is selected. With
        // no games available the selection becomes null.
        if (liveGames.value.none { it.id == selectedGame.value?.id }) selectedGame.value = liveGames.value.firstOrNull()
    }
    // The unread count is refreshed only after the new list arrives, because it needs that list to
    // find the chat.
    customerHomeRequestsCall(token).onSuccess { requests ->
        customerRequests.value = requests
        refreshCustomerUnreadCount(customerUnreadCount, token, requests)
    }
    customerHomeHistoryCall(token, user).onSuccess { balanceHistory.value = it }
}

/** Sends a "redeem" request for the selected game and player account, then lists it. */
internal suspend fun redeemCustomerCoins(
    token: String,
    coins: Int,
    busyState: MutableState<Boolean>,
    selectedGameState: MutableState<LiveGame?>,
    redeemPlayerState: MutableState<String>,
    scope: CoroutineScope,
    resultState: MutableState<String>,
    customerNoticeState: MutableState<String?>,
    customerRequestsState: MutableState<List<LiveRequest>>,
) {
    // Without a selected game the function returns before busy is set, so nothing visible happens.
    val game = selectedGameState.value ?: return
    // busy is set before the request and cleared after either outcome. The button stays disabled
    // through the submit and the list reload that follows it.
    busyState.value = true
    // The player name is trimmed, and coins is sent unchanged.
    SupabaseLive.submitCustomerRequest(token, "redeem", game.id, redeemPlayerState.value.trim(), coins)
        .onSuccess { created ->
            scope.launch { sendRequestPushNotification(token, created) }
            resultState.value = "Redeem request sent for $coins coins."
            // The same text shows both as the result line and as the notice card.
            customerNoticeState.value = resultState.value
            redeemPlayerState.value = ""
            // This reload runs inline, so busy clears only after it. A failed reload keeps the old
            // list.
            customerHomeRequestsCall(token).onSuccess { customerRequestsState.value = it }
        }
        .onFailure { resultState.value = it.message ?: "Redeem request failed" }
    busyState.value = false
}
