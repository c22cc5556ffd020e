/*
 * Gives the button label for starting a supplier chat, which changes its wording while a start is
 * in progress.
 */
package com.prirozo.supplier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CustomerChatBusyLabel(private val busy: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(if (busy) "Starting…" else "Start supplier chat")
    }
}
