/*
 * Builds one lazy-list card where a customer picks a game from a dropdown, enters a player name
 * and a coin amount, and sends a request. The card owns no state: every value lives in
 * MutableState holders supplied by the caller, so reads here trigger recomposition and writes go
 * back to shared state. The game button raises the menu-open flag, the dropdown reads that flag,
 * and its items write selectedGame. The send button hands all holders to
 * CustomerSendRequestAction.
 */
package com.prirozo.supplier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// List item with the card for requesting a new game account.
internal class CustomerHomeItem(
    private val playerName: MutableState<String>,
    private val coinsText: MutableState<String>,
    private val accountGameMenuOpen: MutableState<Boolean>,
    private val selectedGame: MutableState<LiveGame?>,
    private val liveGames: MutableState<List<LiveGame>>,
    private val busy: MutableState<Boolean>,
    private val user: AppUser,
    private val scope: CoroutineScope,
    private val result: MutableState<String>,
    private val balance: MutableIntState,
    private val customerNotice: MutableState<String?>,
    private val balanceHistory: MutableState<List<LiveBalanceTransaction>>,
    private val customerRequests: MutableState<List<LiveRequest>>,
    private val customerUnreadCount: MutableIntState,
) {
    /**
     * Draws the whole card on each recomposition from the current holder values.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Colours are fixed rather than taken from the theme, so the white title text relies on
        // this dark container.
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2230))) {
            // spacedBy puts an 8dp gap between each child, so the rows need no padding of their
            // own.
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Get new account", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Color.White)
                // Wrapping the button and the menu in one Box anchors the dropdown to the button's
                // position.
                Box {
                    // The label comes from selectedGame, so it changes once a menu item writes a
                    // new game.
                    OutlinedButton(onClick = OpenRedeemGameMenu(accountGameMenuOpen), modifier = Modifier.fillMaxWidth()) { accountGameButtonContent(selectedGame) }
                    // Visibility follows accountGameMenuOpen; a tap outside or back press goes to
                    // closeAccountGameMenu with the same flag.
                    DropdownMenu(expanded = accountGameMenuOpen.value, onDismissRequest = closeAccountGameMenu(accountGameMenuOpen)) {
                        accountGameMenuItems(liveGames, selectedGame, accountGameMenuOpen)
                    }
                }
                OutlinedTextField(value = playerName.value, onValueChange = playerNameChanged(playerName), label = { playerNameLabel() }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // The coin amount stays raw text, since this field sets no keyboard or digit
                // limit.
                OutlinedTextField(value = coinsText.value, onValueChange = coinsTextChanged(coinsText), label = { coinsTextLabel() }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // While busy is true the button ignores taps, so one submission cannot be started
                // twice.
                // State holders are passed rather than their current values, so the click works
                // with whatever they hold at that moment.
                Button(onClick = CustomerSendRequestAction(user, scope, coinsText, playerName, result, selectedGame, busy, balance, customerNotice, liveGames, balanceHistory, customerRequests, customerUnreadCount), modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { CustomerSendRequestButtonText(busy)(this) }
            }
        }
    }
}
