/*
 * Asks chatScreenUpdateStatus to move the request to the "completed" status. It passes along the
 * token, scope, callback and the shared busy, status and sync-message states that function works
 * with. ChatScreenSendAction hands this action over as the onCompleted step of a send.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenCompletedAction(
    private val accessToken: String,
    private val scope: CoroutineScope,
    private val request: CustomerRequest,
    private val busyState: MutableState<Boolean>,
    private val onStatusChanged: (String, String) -> Unit,
    private val requestStatusState: MutableState<String>,
    private val syncMessageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        chatScreenUpdateStatus(
            accessToken = accessToken,
            scope = scope,
            request = request,
            busyState = busyState,
            onStatusChanged = onStatusChanged,
            requestStatusState = requestStatusState,
            syncMessageState = syncMessageState,
            newStatus = "completed",
        )
    }
}
