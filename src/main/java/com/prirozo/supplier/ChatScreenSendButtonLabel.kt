/*
 * Reading the busy state during composition makes the label switch between "Sending…" and "Send
 * account" as the flag changes.
 */
package com.prirozo.supplier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ChatScreenSendButtonLabel(busyState: MutableState<Boolean>) {
    Text(if (busyState.value) "Sending…" else "Send account")
}
