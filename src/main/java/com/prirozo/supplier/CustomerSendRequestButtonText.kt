/*
 * Labels the send-request button from the shared busy state, showing a sending label while a
 * request is in flight.
 */
package com.prirozo.supplier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CustomerSendRequestButtonText(
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        Text(if (busy.value) "Sending…" else "Send request")
    }
}
