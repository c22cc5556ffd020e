/*
 * Builds the customer's single scrolling home screen from remembered state holders that this
 * composable owns and lends to helper composables and click-handler classes. Three effects fetch
 * data. A loop keyed on the user id calls customerHomeRefresh and reloads the open chat every five
 * seconds. A chat effect reloads the messages, with expired media purged, whenever the chat opens
 * or the chat request changes. A history effect loads the transactions when the panel opens.
 * Photos come from a gallery launcher or a camera launcher and wait in pendingAttachment until the
 * send handler takes them.
 */
package com.prirozo.supplier

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The customer's home: balance and games, new account, redeem, top-up, history, own requests and
 * the shared chat with the supplier. Refreshed every few seconds while shown.
 */
@Composable
fun CustomerHomeScreen(
    customer: AppUser,
    notificationRequestId: String?,
    onNotificationHandled: () -> Unit,
    action: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = customer.accessToken
    // Seeded once from the signed-in user's balance. Later values come from the refresh loop and
    // from the actions that change the balance.
    val balance = remember { mutableIntStateOf(customer.balanceCoins) }
    val liveGames = remember { mutableStateOf(emptyList<LiveGame>()) }
    val selectedGame = remember { mutableStateOf<LiveGame?>(null) }
    val customerRequests = remember { mutableStateOf(emptyList<LiveRequest>()) }
    val customerUnreadCount = remember { mutableIntStateOf(0) }
    val customerNotice = remember { mutableStateOf<String?>(null) }
    val balanceHistory = remember { mutableStateOf(emptyList<LiveBalanceTransaction>()) }
    val result = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val historyOpen = remember { mutableStateOf(false) }
    val availableGamesMenuOpen = remember { mutableStateOf(false) }
    val accountGameMenuOpen = remember { mutableStateOf(false) }
    val redeemGameMenuOpen = remember { mutableStateOf(false) }
    val topUpOpen = remember { mutableStateOf(false) }
    val playerName = remember { mutableStateOf("") }
    val coinsText = remember { mutableStateOf("") }
    val redeemPlayer = remember { mutableStateOf("") }
    val redeemCoinsText = remember { mutableStateOf("") }
    val topUpAmountText = remember { mutableStateOf("") }
    val customerMessages = remember { mutableStateOf(emptyList<LiveMessage>()) }
    val chatInput = remember { mutableStateOf("") }
    val pendingAttachment = remember { mutableStateOf<PendingChatAttachment?>(null) }
    // Remembered, so a value left by one send is still there for the next. It is handed to
    // CustomerHomeSendMessage together with moderationError.
    val previousChatDigits = remember { mutableStateOf("") }
    val moderationError = remember { mutableStateOf<String?>(null) }
    val chatBusy = remember { mutableStateOf(false) }
    val chatOpen = remember { mutableStateOf(false) }
    val attachmentMenuOpen = remember { mutableStateOf(false) }
    // Holds the file URI handed to the camera, because the TakePicture callback reports only
    // success or failure.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    // These are plain Ref holders, not state, so customerHomeRefresh can update them between loop
    // turns without causing a recomposition. remember keeps the same objects for the life of the
    // screen.
    val refreshInitialized = remember { Ref.BooleanRef() }
    val lastCustomerBalance = remember { Ref.IntRef() }
    val lastRequestStatuses = remember { Ref.ObjectRef<Map<String, String>>().apply { element = emptyMap() } }
    // Read on every recomposition so that its id can key the chat effect below. A chat request
    // appearing or changing restarts that effect.
    val sharedChatRequest = customerRequests.value.firstOrNull { it.requestType == "chat" }

    // GetContent gives null when the user backs out, and then the current attachment stays. If
    // pendingChatAttachment cannot read the file it returns null, which clears any earlier
    // attachment.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) pendingAttachment.value = pendingChatAttachment(context, uri, "image/jpeg")
    }
    // Nothing is attached when the capture was cancelled or when no URI was set before launch.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = cameraUri.value
        if (taken && uri != null) pendingAttachment.value = pendingChatAttachment(context, uri, "image/jpeg")
    }

    // A tapped notification opens the shared chat.
    LaunchedEffect(notificationRequestId) {
        // The id's value is not used to pick a chat: any non-null id opens the one shared chat.
        // onNotificationHandled is then called once per distinct id.
        if (notificationRequestId != null) {
            chatOpen.value = true
            onNotificationHandled()
        }
    }
    // The open chat is loaded and marked read; opening it purges its expired media first.
    suspend fun loadOpenChat(purgeExpired: Boolean) {
        // Looks the chat up in the current holder value instead of a captured one. The loop's
        // coroutine outlives many recompositions and keeps calling the first copy of this
        // function.
        val chat = customerRequests.value.firstOrNull { it.requestType == "chat" }
        // Returns while the chat is closed, so the five-second loop fetches messages only for an
        // open chat.
        if (chat == null || !chatOpen.value) return
        SupabaseLive.loadMessages(token, chat.id, purgeExpired).onSuccess { customerMessages.value = it }
        // Marking runs after every load, including the periodic ones. The local counter goes to
        // zero only when marking succeeds.
        markChatRead(chat.id, customer.userId, token).onSuccess { customerUnreadCount.intValue = 0 }
    }
    // Keyed on the user id, so the loop restarts only for a different user. It is cancelled when
    // the screen leaves composition, and the cancellation surfaces at the delay.
    LaunchedEffect(customer.userId) {
        while (isActive) {
            customerHomeRefresh(
                refreshInitialized, lastCustomerBalance, context, token, lastRequestStatuses, customer, customerNotice,
                balance, liveGames, selectedGame, customerRequests, customerUnreadCount,
            )
            loadOpenChat(purgeExpired = false)
            // Each turn waits five seconds after both steps finish, so a slow network stretches
            // the interval and turns never overlap.
            delay(5_000)
        }
    }
    // Opening the chat, or a chat request appearing, loads the messages with expired media purged.
    // Closing the chat also restarts this effect, but loadOpenChat returns at once.
    LaunchedEffect(chatOpen.value, sharedChatRequest?.id) { loadOpenChat(purgeExpired = true) }
    // Closing the panel restarts this effect too, but the check skips the load. The panel is
    // loaded once per opening.
    LaunchedEffect(historyOpen.value) {
        if (historyOpen.value) customerHomeHistoryCall(token, customer).onSuccess { balanceHistory.value = it }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0E141D)),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            RoleHeader(customer.displayName, action)
        }
        customerNotice.value?.let { notice ->
            item {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF135A6F))) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(notice, color = Color.White, modifier = Modifier.weight(1f))
                        TextButton(onClick = CustomerHomeClearNotice(customerNotice)) { Text("OK", color = Color.White) }
                    }
                }
            }
        }
        item { CustomerHomeRowItem(historyOpen, balance, availableGamesMenuOpen, liveGames) }
        if (historyOpen.value) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2230))) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Balance history", color = Color.White, fontWeight = FontWeight.Bold)
                        if (balanceHistory.value.isEmpty()) Text("No transactions yet", color = Color(0xFFBFC8D8))
                        // Notes are appended only when present. For example, type "topup" with
                        // delta 50 and note "bonus" reads "topup: 50 coins · bonus".
                        balanceHistory.value.forEach { entry ->
                            Text(
                                "${entry.transactionType}: ${entry.coinsDelta} coins${entry.note?.let { " · $it" }.orEmpty()}",
                                color = Color(0xFFBFC8D8),
                                fontSize = 13.sp,
                            )
                        }
                        TextButton(onClick = CustomerHomeCloseHistory(historyOpen)) { Text("Close history") }
                    }
                }
            }
        }
        item { CustomerHomeTopUpButton(topUpOpen) }
        if (topUpOpen.value) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2230))) {
                    CustomerTopUpForm(topUpAmountText, busy, customer, scope, result, context, customerNotice, topUpOpen)
                }
            }
        }
        item {
            // The returned holder is invoked with this LazyItemScope so that it can use item-scope
            // modifiers.
            CustomerHomeItem(
                playerName, coinsText, accountGameMenuOpen, selectedGame, liveGames, busy, customer, scope, result, balance,
                customerNotice, balanceHistory, customerRequests, customerUnreadCount,
            ).invoke(this)
        }
        item {
            CustomerHomeScreenItem(
                redeemPlayer, redeemCoinsText, redeemGameMenuOpen, selectedGame, liveGames, busy, customer, scope, result,
                customerNotice, customerRequests,
            )
        }
        // The result line is hidden while blank, so clearing it to an empty string removes the
        // row.
        if (result.value.isNotBlank()) {
            item { Text(result.value, color = Color(0xFFFFC857)) }
        }
        item { Text("Your requests", color = Color.White, fontWeight = FontWeight.Bold) }
        // Captured once so that the count, the keys and the indexed reads inside items all use the
        // same list instance.
        val requests = customerRequests.value
        // Rows are keyed by request id, so a refresh that reorders or adds requests keeps each
        // row's identity.
        items(
            count = requests.size,
            key = CustomerItemsKey({ (it as LiveRequest).id }, requests),
            contentType = CustomerItemsContentType(CustomerItemsDefault, requests),
        ) { index ->
            val request = requests[index]
            // The game name comes from the loaded games. An unknown game or a null alias is
            // dropped by listOfNotNull, as in "redeem · 50 coins · in progress".
            val game = liveGames.value.firstOrNull { it.id == request.gameId }?.name
            Text(
                listOfNotNull(request.requestType, game, request.playerAlias, "${request.coins} coins", requestStatusLabel(request.status))
                    .joinToString(" · "),
                color = Color(0xFFBFC8D8),
            )
        }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Supplier chat", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The unread note appears only for a positive count.
                if (customerUnreadCount.intValue > 0) Text("${customerUnreadCount.intValue} unread", color = Color(0xFFFFC857))
            }
        }
        // Read here, with the requests above, so the chat branch matches the list it follows.
        val sharedChat = requests.firstOrNull { it.requestType == "chat" }
        // Three branches: no chat request yet, a chat that exists but is closed, or the open
        // message view with the composer.
        if (sharedChat == null) {
            item {
                // chatBusy disables this button for the whole sequence. chatOpen is set on
                // success, but the message view appears only once the reloaded list contains the
                // new chat.
                Button(
                    onClick = {
                        chatBusy.value = true
                        scope.launch {
                            SupabaseLive.submitCustomerRequest(token, "chat")
                                .onSuccess { created ->
                                    customerHomeStartGeneralChat(token, created)
                                    chatOpen.value = true
                                    customerHomeRequestsCall(token).onSuccess { customerRequests.value = it }
                                }
                                .onFailure { result.value = it.message ?: "Chat could not be started" }
                            // Cleared after either outcome, so a failed start can be retried.
                            chatBusy.value = false
                        }
                    },
                    enabled = !chatBusy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { with(CustomerChatBusyLabel(chatBusy.value)) { Content() } }
            }
        } else if (!chatOpen.value) {
            item {
                // This only flips the flag. The effect keyed on chatOpen then loads and marks the
                // messages.
                OutlinedButton(onClick = { chatOpen.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Open supplier chat") }
            }
        } else {
            val messages = customerMessages.value
            // Messages are keyed by id, so polling that appends new messages keeps existing rows
            // stable.
            items(
                count = messages.size,
                key = ChatItemKey({ it.id }, messages),
                contentType = ChatItemContentType(ChatItemNullContentType, messages),
            ) { index ->
                ChatItemContent(
                    messages, customer, context,
                    AttachmentOpenHandler(customer, scope, result, context),
                    AttachmentSaveHandler(customer, scope, result, context),
                ).invoke(this, index)
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    moderationError.value?.let { Text(it, color = Color(0xFFFF6B6B)) }
                    pendingAttachment.value?.let { Text("Attached: ${it.name}", color = Color(0xFFBFC8D8)) }
                    // The raw input is kept as typed. Any moderation of it is left to the send
                    // handler, which reports through moderationError above.
                    OutlinedTextField(
                        value = chatInput.value,
                        onValueChange = { chatInput.value = it },
                        label = { Text("Message") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box {
                            OutlinedButton(onClick = { attachmentMenuOpen.value = true }) { Text("Attach") }
                            // Each menu action receives attachmentMenuOpen, so the menu can close
                            // on any of its choices.
                            DropdownMenu(expanded = attachmentMenuOpen.value, onDismissRequest = { attachmentMenuOpen.value = false }) {
                                DropdownMenuItem(
                                    text = { Text("Gallery") },
                                    onClick = AttachmentMenuPickGallery({ galleryLauncher.launch("image/*") }, attachmentMenuOpen),
                                )
                                // OpenCameraAction receives cameraUri, which the camera callback
                                // above reads after capture.
                                DropdownMenuItem(
                                    text = { Text("Camera") },
                                    onClick = AttachmentMenuTakePhoto(
                                        OpenCameraAction(context, cameraLauncher, attachmentMenuOpen, cameraUri),
                                        attachmentMenuOpen,
                                    ),
                                )
                                // Remove receives pendingAttachment, the same holder the
                                // "Attached:" line above reads.
                                DropdownMenuItem(
                                    text = { Text("Remove attachment") },
                                    onClick = AttachmentMenuClear(
                                        ClearPendingAttachmentAction(attachmentMenuOpen, pendingAttachment),
                                        attachmentMenuOpen,
                                    ),
                                )
                            }
                        }
                        // Send shares the screen-wide busy flag with the top-up, account and
                        // redeem forms, so a submit still running in any of them also disables
                        // Send.
                        Button(
                            onClick = CustomerHomeSendMessage(
                                customer, sharedChat, scope, chatInput, pendingAttachment, result, previousChatDigits,
                                moderationError, context, busy, customerMessages,
                            ),
                            enabled = !busy.value,
                            modifier = Modifier.weight(1f),
                        ) { Text(if (busy.value) "Sending…" else "Send") }
                    }
                }
            }
        }
    }
}
