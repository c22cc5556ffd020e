package com.prirozo.supplier

import androidx.compose.runtime.Composable

internal class CustomerSendRequestButtonText(
    private val busy: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(receiver: androidx.compose.foundation.layout.RowScope) {
        // Label tracks busy, so the button shows progress while a request is in flight.
        val text: String = if (busy.value) "Sending…" else "Send request"
        androidx.compose.material3.Text(text = text)
    }
}
