/*
 * Shows "Creating…" while busy; otherwise names the selected type, e.g. "Create Customer account".
 */
package com.prirozo.supplier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.CreateButtonLabel(busy: MutableState<Boolean>, accountType: MutableState<String>) {
    Text(
        text = when {
            busy.value -> "Creating…"
            else -> "Create ${accountType.value} account"
        },
    )
}
