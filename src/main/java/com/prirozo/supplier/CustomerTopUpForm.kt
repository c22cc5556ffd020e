/*
 * Renders the manual top-up form inside a customer card and turns a typed rupee amount into a
 * submitted request. Every input and output is state that the caller owns and passes in. Sending
 * takes one path: check the session token, submit a "topup" customer request, then on success set
 * the caller's result and notice, close the form and hand a message to WhatsApp. The separate
 * WhatsApp button only opens a chat and submits nothing.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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

/** Manual top-up request form shown inside the customer home card. */
@Composable
internal fun ColumnScope.CustomerTopUpForm(
    topUpAmountText: MutableState<String>,
    busy: MutableState<Boolean>,
    user: AppUser,
    scope: CoroutineScope,
    result: MutableState<String>,
    context: Context,
    customerNotice: MutableState<String?>,
    topUpOpen: MutableState<Boolean>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Manual top-up request", color = Color(0xFFFFC857), fontWeight = FontWeight.Bold)
        Text(
            "Enter only the amount. Payment is verified manually before balance changes.",
            color = Color(0xFFBFC8D8),
            fontSize = 12.sp
        )
        OutlinedTextField(
            value = topUpAmountText.value,
            onValueChange = remember(topUpAmountText) { TopUpAmountFilter(topUpAmountText) },
            label = { Text("Amount Rs") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Enabling worked through: "250" parses to 250 and is accepted. "0" fails the positive
        // check. An empty or non-numeric text gives null, and null == true is false. Any amount is
        // blocked while busy is set.
        val topUpAmountOk = topUpAmountText.value.toIntOrNull()?.let { it > 0 } == true && !busy.value
        Button(
            onClick = {
                val token = user.accessToken
                if (token.isNullOrBlank()) {
                    result.value = "Session expired. Please log in again."
                    // Returning here means no coroutine starts, so busy stays false.
                    return@Button
                }
                scope.launch {
                    busy.value = true
                    val detail = "Customer requested manual top-up of Rs ${topUpAmountText.value.trim()}."
                    // The trimmed field text is sent as the message, so the amount reaches the
                    // request exactly as typed.
                    SupabaseLive.submitCustomerRequest(token, "topup", message = detail)
                        .onSuccess { request ->
                            scope.launch { sendRequestPushNotification(token, request) }
                            // The push call runs in its own coroutine, so these updates and the
                            // WhatsApp hand-off do not wait for it.
                            result.value = "Top-up request sent for manual verification. Balance updates after approval."
                            customerNotice.value = "Top-up request sent. Balance will update after master approval."
                            topUpOpen.value = false
                            val msg = "Coins247 top-up request: Rs ${topUpAmountText.value.trim()}"
                            if (!openWhatsApp(context, msg)) {
                                // This replaces the success text set above, while the notice and
                                // the closed form stay as they are.
                                result.value = "Top-up request saved, but WhatsApp is unavailable on this device."
                            }
                        }.onFailure { result.value = it.message ?: "Top-up request failed" }
                    // Runs after either branch, which re-enables the send button.
                    busy.value = false
                }
            },
            enabled = topUpAmountOk,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (busy.value) "Sending…" else "Send top-up request")
        }
        OutlinedButton(
            onClick = {
                val msg = "Coins247 top-up request: Rs ${topUpAmountText.value.ifBlank { "[amount]" }}"
                if (!openWhatsApp(context, msg)) result.value = "WhatsApp is not available on this device."
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("WhatsApp") }
    }
}
