/*
 * Renders a card where a customer picks a live game from a dropdown, types an exact player account
 * and a coin amount, and submits a redeem. All state is held in MutableState objects passed in by
 * the caller, so the selection, typed text and menu-open flag are shared with the caller and
 * survive this item's recomposition. Submission checks the inputs locally and writes any error
 * text into resultState. Only when every check passes does it launch redeemCustomerCoins in the
 * caller's scope, handing over the same states for busy, result, notice and request updates.
 */
package com.prirozo.supplier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.CustomerHomeScreenItem(
    redeemPlayerState: MutableState<String>,
    redeemCoinsTextState: MutableState<String>,
    redeemGameMenuOpenState: MutableState<Boolean>,
    selectedGameState: MutableState<LiveGame?>,
    liveGamesState: MutableState<List<LiveGame>>,
    busyState: MutableState<Boolean>,
    user: AppUser,
    scope: CoroutineScope,
    resultState: MutableState<String>,
    customerNoticeState: MutableState<String?>,
    customerRequestsState: MutableState<List<LiveRequest>>,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF4A261A),
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Redeem / balance status",
                color = Color(0xFFFFC857),
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Select the game and exact player account for this redeem.",
                color = Color(0xFFBFC8D8),
                fontSize = 12.sp,
            )
            Box {
                // The button flips the open flag that the menu below reads. Each remember is keyed
                // on its state object, so the lambda is reused across recompositions unless a
                // different state object is passed in.
                OutlinedButton(
                    onClick = remember(redeemGameMenuOpenState) {
                        { redeemGameMenuOpenState.value = !redeemGameMenuOpenState.value }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(selectedGameButtonLabel(selectedGameState.value))
                }
                // Dismissing the menu only closes it and leaves the current selection unchanged.
                DropdownMenu(
                    expanded = redeemGameMenuOpenState.value,
                    onDismissRequest = remember(redeemGameMenuOpenState) {
                        { redeemGameMenuOpenState.value = false }
                    },
                ) {
                    // Items follow the list's order. An empty list gives an empty menu, so the
                    // selection can stay null, and submitting then reports "Select an available
                    // game".
                    liveGamesState.value.forEach { game ->
                        DropdownMenuItem(
                            text = { Text(game.name) },
                            onClick = {
                                selectedGameState.value = game
                                redeemGameMenuOpenState.value = false
                            },
                        )
                    }
                }
            }
            // The text is stored as typed, without trimming. The submit check only rejects values
            // that are empty or all whitespace.
            OutlinedTextField(
                value = redeemPlayerState.value,
                onValueChange = remember(redeemPlayerState) {
                    { value: String -> redeemPlayerState.value = value }
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Exact player account") },
            )
            // The amount is kept as raw text and parsed only on submit, so any characters can be
            // typed here.
            OutlinedTextField(
                value = redeemCoinsTextState.value,
                onValueChange = remember(redeemCoinsTextState) {
                    { value: String -> redeemCoinsTextState.value = value }
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Redeem coins") },
            )
            // toIntOrNull turns unparsable text into 0, which fails the positive check. For
            // example, "25" becomes 25 and passes, "abc" and "" become 0, "-5" stays -5, and
            // "2147483648" overflows Int and becomes 0. The button is disabled whenever busyState
            // is true.
            OutlinedButton(
                onClick = {
                    val coins = redeemCoinsTextState.value.toIntOrNull() ?: 0
                    val token = user.accessToken
                    // Player and a positive coin amount are required before the game and session are checked
                    if (redeemPlayerState.value.isBlank() || coins <= 0) {
                        resultState.value = "Exact player account and redeem coins required"
                    } else if (selectedGameState.value == null) {
                        resultState.value = "Select an available game"
                    } else if (token.isNullOrBlank()) {
                        // Because token is a local val, the isNullOrBlank check smart-casts it to
                        // a non-null String for the launch below.
                        resultState.value = "Session expired. Please log in again."
                    } else {
                        // The coins and token read at click time are captured. The click handler
                        // returns at once, and the request runs in the caller's scope.
                        scope.launch {
                            redeemCustomerCoins(
                                token = token,
                                coins = coins,
                                busyState = busyState,
                                selectedGameState = selectedGameState,
                                redeemPlayerState = redeemPlayerState,
                                scope = scope,
                                resultState = resultState,
                                customerNoticeState = customerNoticeState,
                                customerRequestsState = customerRequestsState,
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busyState.value,
            ) {
                Text("Redeem")
            }
        }
    }
}

/**
 * With name "Alpha" and emoji "🎲" this gives "Game: Alpha | 🎲"; a null selection gives
 * "Tap to select game".
 */
fun selectedGameButtonLabel(selectedGame: LiveGame?): String = selectedGame?.let { game -> "Game: ${game.name} | ${game.emoji}" }
    ?: "Tap to select game"
