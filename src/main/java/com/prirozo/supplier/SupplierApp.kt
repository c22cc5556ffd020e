package com.prirozo.supplier

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The supplier's app: the inbox of customers' requests (a tap claims and opens the chat), the chat
 * with one customer, and the games list. Reloaded every few seconds while shown.
 */
@Composable
fun SupplierApp(
    user: AppUser,
    notificationRequestId: String?,
    onNotificationHandled: () -> Unit,
    action: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = user.accessToken
    val screen = remember { mutableStateOf("inbox") }
    val inboxRequests = remember { mutableStateListOf<CustomerRequest>() }
    val selected = remember { mutableStateOf<CustomerRequest?>(null) }
    val accounting = remember { mutableStateOf<SupplierAccountingSummary?>(null) }
    val syncMessage = remember { mutableStateOf("") }
    val supplierNotice = remember { mutableStateOf<String?>(null) }
    val primed = remember { Ref.BooleanRef() }
    val knownRequestIds = remember { Ref.ObjectRef<Set<String>>().apply { element = emptySet() } }
    val notificationOpenPending = remember { Ref.BooleanRef() }
    val currentNotificationRequestId by rememberUpdatedState(notificationRequestId)

    LaunchedEffect(notificationRequestId) {
        if (notificationRequestId != null) notificationOpenPending.element = true
    }
    LaunchedEffect(user.userId) {
        while (isActive) {
            loadSupplierData(
                user, action, primed, context, knownRequestIds, inboxRequests, notificationOpenPending, token,
                onNotificationHandled, accounting, syncMessage, supplierNotice, currentNotificationRequestId, selected, screen,
            )
            delay(5_000)
        }
    }

    val request = selected.value
    Column(Modifier.fillMaxSize().background(Color(0xFF0E141D)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        RoleHeader(user.displayName, action)
        supplierNotice.value?.let { Text(it, color = Color(0xFFFFC857)) }
        if (syncMessage.value.isNotBlank()) Text(syncMessage.value, color = Color(0xFFBFC8D8), fontSize = 12.sp)
        when {
            screen.value == "chat" && request != null -> SupplierChatScreen(
                user = user,
                request = request,
                scope = scope,
                syncMessage = syncMessage,
                onBack = ShowInboxAction(supplierNotice, screen),
                onStatusChanged = { id, status ->
                    val index = inboxRequests.indexOfFirst { it.id == id }
                    if (index >= 0) inboxRequests[index] = inboxRequests[index].copy(status = status)
                },
            )
            screen.value == "games" -> GameListScreen(token, syncMessage, ShowInboxAction(supplierNotice, screen))
            else -> {
                accounting.value?.let {
                    Text(
                        "Recharge ${it.rechargeCoins.toInt()} · Redeem ${it.redeemCoins.toInt()} · Total ${it.totalCoins.toInt()} coins",
                        color = Color(0xFF5CE1E6),
                    )
                }
                OutlinedButton(onClick = { screen.value = "games" }, modifier = Modifier.fillMaxWidth()) { Text("Games") }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(inboxRequests, key = { it.id }) { row ->
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(if (row.unread) 0xFF135A6F else 0xFF1A2230)),
                            modifier = Modifier.fillMaxWidth().clickable {
                                scope.launch { claimRequestAndMarkRead(token, row, user, syncMessage, inboxRequests, selected, screen) }
                            },
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(
                                    "${row.alias}${if (row.unread) " · new message" else ""}",
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    "${row.requestType} · ${row.game} · ${row.player} · ${row.coins} coins · ${row.status}",
                                    color = Color(0xFFBFC8D8),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One inbox row per customer: the newest request, with the customer's chat as its chat. */
internal fun collapseCustomerRequests(
    liveRequests: List<LiveRequest>,
    gameNames: Map<String, String>,
    unreadIds: Set<String>,
): List<CustomerRequest> = liveRequests.groupBy { it.customerId }.map { (customerId, requests) ->
    val chat = requests.firstOrNull { it.requestType == "chat" }
    val newest = requests.firstOrNull { it.requestType != "chat" } ?: requests.first()
    CustomerRequest(
        id = newest.id,
        alias = newest.playerAlias ?: "Customer ${customerId.take(8)}",
        game = newest.gameId?.let { gameNames[it] } ?: "-",
        player = newest.playerAlias ?: "-",
        coins = newest.coins,
        status = newest.status,
        urgent = newest.requestType == "topup",
        isRedeem = newest.requestType == "redeem",
        unread = requests.any { it.id in unreadIds },
        customerId = customerId,
        chatId = chat?.id ?: newest.id,
        requestType = newest.requestType,
    )
}

/** Uploads the pending attachment, if any, sends the message with it, pushes it, then [onCompleted]. */
internal fun chatScreenSendLiveMessage(
    accessToken: String,
    scope: CoroutineScope,
    context: Context,
    request: CustomerRequest,
    senderId: String,
    busyState: MutableState<Boolean>,
    attachmentErrorState: MutableState<String>,
    messages: SnapshotStateList<LiveMessage>,
    pendingAttachmentState: MutableState<PendingChatAttachment?>,
    syncMessageState: MutableState<String>,
    text: String,
    onCompleted: () -> Unit,
) {
    busyState.value = true
    scope.launch {
        val attachment = pendingAttachmentState.value
        var path: String? = null
        if (attachment != null) {
            val upload = context.contentResolver.openInputStream(attachment.uri)
                ?.let { uploadChatAttachment(request.chatId, attachment.sizeBytes, attachment.mimeType, attachment.name, it, accessToken) }
                ?: Result.failure(IllegalStateException("The selected attachment could not be read."))
            path = upload.getOrElse {
                attachmentErrorState.value = it.message ?: "Attachment upload failed"
                busyState.value = false
                return@launch
            }
        }
        sendMessage(request.chatId, senderId, text, false, request.id, path, attachment?.kind, accessToken)
            .onSuccess { messageId ->
                // A reload may already have brought the message.
                if (messages.none { it.id == messageId }) {
                    messages.add(LiveMessage(messageId, senderId, text.ifBlank { null }, path, Instant.now().toString(), attachmentKind = attachment?.kind))
                }
                pendingAttachmentState.value = null
                SendLivePushAction(accessToken, request, messageId).run()
                syncMessageState.value = "Sent to customer"
                onCompleted()
            }
            .onFailure { syncMessageState.value = it.message ?: "Message could not be sent" }
        busyState.value = false
    }
}

/** Moves the request to [newStatus] and tells the inbox. */
internal fun chatScreenUpdateStatus(
    accessToken: String,
    scope: CoroutineScope,
    request: CustomerRequest,
    busyState: MutableState<Boolean>,
    onStatusChanged: (String, String) -> Unit,
    requestStatusState: MutableState<String>,
    syncMessageState: MutableState<String>,
    newStatus: String,
) {
    busyState.value = true
    scope.launch {
        updateRequestStatus(request.id, newStatus, accessToken)
            .onSuccess {
                requestStatusState.value = newStatus
                onStatusChanged(request.id, newStatus)
                syncMessageState.value = "Request is now ${newStatus.replace('_', ' ')}"
            }
            .onFailure { syncMessageState.value = it.message ?: "Status could not be changed" }
        busyState.value = false
    }
}

/** The chat with one customer: messages, account details to send, attachments and the status. */
@Composable
internal fun SupplierChatScreen(
    user: AppUser,
    request: CustomerRequest,
    scope: CoroutineScope,
    syncMessage: MutableState<String>,
    onBack: () -> Unit,
    onStatusChanged: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val token = user.accessToken
    val messages = remember(request.chatId) { mutableStateListOf<LiveMessage>() }
    val accountLogin = remember { mutableStateOf("") }
    val accountPassword = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val requestStatus = remember(request.id) { mutableStateOf(request.status) }
    val attachmentError = remember { mutableStateOf("") }
    val pendingAttachment = remember { mutableStateOf<PendingChatAttachment?>(null) }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) pendingAttachment.value = pendingChatAttachment(context, uri, "image/jpeg")
    }
    LaunchedEffect(request.chatId) {
        var purgeExpired = true
        while (isActive) {
            SupabaseLive.loadMessages(token, request.chatId, purgeExpired).onSuccess {
                messages.clear()
                messages.addAll(it)
            }
            purgeExpired = false
            markChatReadRequest(token, request, user.userId)
            delay(5_000)
        }
    }
    val completedAction = if (requestStatus.value == "completed") ChatScreenEmptyAction else ChatScreenCompletedAction(
        token, scope, request, busy, onStatusChanged, requestStatus, syncMessage,
    )
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            TextButton(onClick = onBack) { Text("← Inbox", color = Color(0xFF5CE1E6)) }
            Text("${request.alias} · ${request.game} · ${request.player} · ${request.coins} coins", color = Color.White, fontWeight = FontWeight.Bold)
            Text("Status: ${requestStatus.value}", color = Color(0xFFFFC857))
        }
        items(messages, key = { it.id }) { message ->
            val mine = message.senderId == user.userId
            Column(Modifier.fillMaxWidth().background(Color(if (mine) 0xFF135A6F else 0xFF1A2230)).padding(8.dp)) {
                Text(if (mine) "You" else "Customer", color = Color(0xFFB9F7F8), fontSize = 11.sp)
                Text(chatMessageText(message.body, message.attachmentKind), color = Color.White)
                message.attachmentPath?.let { path ->
                    TextButton(onClick = ChatScreenAttachmentClick(token, scope, path, context, attachmentError)) {
                        Text("Open ${message.attachmentKind ?: "attachment"}")
                    }
                }
            }
        }
        item {
            if (attachmentError.value.isNotBlank()) Text(attachmentError.value, color = Color(0xFFFF6B6B))
            OutlinedTextField(
                value = accountLogin.value,
                onValueChange = ChatScreenAccountLoginCallback(accountLogin),
                label = { Text("Account login") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = accountPassword.value,
                onValueChange = ChatScreenAccountPasswordCallback(accountPassword),
                label = { Text("Account password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            pendingAttachment.value?.let { Text("Attached: ${it.name}", color = Color(0xFFBFC8D8)) }
            Button(
                onClick = ChatScreenSendAction(
                    request, accountLogin, accountPassword, token, scope, busy, onStatusChanged, requestStatus, syncMessage,
                    context, user.userId, attachmentError, messages, pendingAttachment,
                ),
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { ChatScreenSendButtonLabel(busy) }
            OutlinedButton(onClick = { galleryLauncher.launch("image/*") }) { Text("Attach") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = completedAction, enabled = !busy.value) { Text("Completed") }
                OutlinedButton(
                    onClick = { chatScreenUpdateStatus(token, scope, request, busy, onStatusChanged, requestStatus, syncMessage, "rejected") },
                    enabled = !busy.value,
                ) { Text("Rejected") }
            }
        }
    }
}

/** The games list: switch a game's availability, or add one. */
@Composable
internal fun GameListScreen(token: String, syncMessage: MutableState<String>, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val games = remember { mutableStateListOf<LiveGame>() }
    val newGameName = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        SupabaseGames.load(token)
            .onSuccess { games.addAll(it) }
            .onFailure { syncMessage.value = it.message ?: "Could not load games" }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = onBack) { Text("← Inbox", color = Color(0xFF5CE1E6)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newGameName.value,
                onValueChange = { newGameName.value = it },
                label = { Text("New game") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = { scope.launch { gameListAddGame(token, newGameName.value, games, newGameName, syncMessage) } },
                enabled = newGameName.value.isNotBlank(),
            ) { Text("Add") }
        }
        games.forEachIndexed { index, game ->
            key(GameListIdSelector(game)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${game.emoji} ${game.name}", color = Color.White, modifier = Modifier.weight(1f))
                    Switch(
                        checked = game.isAvailable,
                        onCheckedChange = { available ->
                            scope.launch {
                                SupabaseGames.setAvailability(token, game.id, available)
                                    .onSuccess {
                                        games[index] = game.copy(isAvailable = available)
                                        syncMessage.value = "${game.name} is ${if (available) "available" else "unavailable"}"
                                    }
                                    .onFailure { syncMessage.value = it.message ?: "Could not update game" }
                            }
                        },
                    )
                }
            }
        }
    }
}
