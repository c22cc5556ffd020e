/*
 * Lays out one row of two equal-width buttons: the left shows the balance and its click goes to
 * CustomerHomeHistoryClick, while the right opens a dropdown of live games. Every value is a
 * MutableState owned by the caller. The row reads these holders directly, so it recomposes when
 * they change, and the click objects write back into the same holders.
 */
package com.prirozo.supplier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Declared on LazyItemScope, so it is called only inside a lazy list item. The weight modifiers
 * below come from the Row's own scope.
 */
@Composable
internal fun LazyItemScope.CustomerHomeRowItem(
    historyOpen: MutableState<Boolean>,
    balance: MutableIntState,
    availableGamesMenuOpen: MutableState<Boolean>,
    liveGames: MutableState<List<LiveGame>>,
) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
) {
    // Remembering keyed on historyOpen reuses one click object across recompositions and builds a
    // new one only when a different holder is passed in.
    Button(
        onClick = remember(historyOpen) { CustomerHomeHistoryClick(historyOpen) },
        modifier = Modifier.weight(1f),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF26384D),
            contentColor = Color.White,
        ),
        contentPadding = PaddingValues(12.dp),
    ) {
        // Reading intValue here ties this Text to the balance, so a new value redraws the label
        // with the number appended.
        Text(
            text = "رصيدك: ${balance.intValue}",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
        )
    }

    // The Box anchors the DropdownMenu to this half of the row, and weight(1f) matches the balance
    // button's width.
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        Button(
            onClick = remember(availableGamesMenuOpen) { CustomerHomeGamesMenuClick(availableGamesMenuOpen) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF26384D),
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(12.dp),
        ) {
            // The label depends only on whether the list is empty. The button stays clickable, so
            // with no games the menu opens with no items.
            Text(
                text = if (liveGames.value.isEmpty()) "لا يوجد ألعاب" else "الألعاب المتاحة",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
        }

        // Opening follows availableGamesMenuOpen. Taps outside the menu go through a separately
        // remembered dismiss object for the same holder.
        DropdownMenu(
            expanded = availableGamesMenuOpen.value,
            onDismissRequest = remember(availableGamesMenuOpen) { CustomerHomeGamesMenuDismiss(availableGamesMenuOpen) },
        ) {
            // Picking a game only closes the menu. Each game shows as its emoji and name, as in the game pickers.
            liveGames.value.forEach { game ->
                DropdownMenuItem(
                    text = { Text("${game.emoji} ${game.name}") },
                    onClick = { availableGamesMenuOpen.value = false },
                )
            }
        }
    }
}
