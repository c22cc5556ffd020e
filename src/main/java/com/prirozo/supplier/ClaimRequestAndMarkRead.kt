/*
 * Claims a customer request and, only if the claim succeeds, marks its chat read for this user,
 * stores an unread-free copy in the inbox list and selection, and opens the chat screen; a failed
 * claim only shows its error message.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun claimRequestAndMarkRead(
    token: String,
    request: CustomerRequest,
    user: AppUser,
    syncMessage: MutableState<String>,
    inboxRequests: SnapshotStateList<CustomerRequest>,
    selected: MutableState<CustomerRequest?>,
    screen: MutableState<String>
) {
    syncMessage.value = "Claiming request…"
    claimRequestResult(request.id, token).onSuccess {
        markChatRead(request.chatId, user.userId, token)
        val claimedRequest = request.copy(unread = false)
        val index = inboxRequests.indexOfFirst { it.id == request.id }
        // If the request is no longer in the inbox list, the index is -1, so only the selection
        // and screen change.
        if (index >= 0) inboxRequests[index] = claimedRequest
        selected.value = claimedRequest
        screen.value = "chat"
        syncMessage.value = "Live request claimed"
    }.onFailure { throwable ->
        syncMessage.value = throwable.message ?: "Could not claim request"
    }
}
