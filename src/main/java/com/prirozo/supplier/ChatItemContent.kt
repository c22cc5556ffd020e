/*
 * Draws one chat row for a lazy list from the message at the given index. The row sits at the end
 * edge when the sender id matches the current user's id, and at the start edge otherwise. It shows
 * a card with a sender label, the message text, an optional Copy button and an optional attachment
 * preview. The items list, user, context and callbacks are fixed at construction, so each call
 * only chooses which message to draw.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChatItemContent(
    private val items: List<LiveMessage>,
    private val user: AppUser,
    private val context: Context,
    private val onOpenAttachment: (LiveMessage) -> Unit,
    private val onSaveAttachment: (LiveMessage) -> Unit,
) {
    /**
     * The index must lie in 0 until items.size, because items[index] throws for any other value.
     */
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        // A message counts as the customer's only when its senderId equals the user's userId. This
        // one flag picks the side, card colour, label text and label colour, and decides whether
        // Copy can appear.
        val fromCustomer = message.senderId == user.userId
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (fromCustomer) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(if (fromCustomer) 0xFF1A2230 else 0xFF135A6F)),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(0.86f),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = if (fromCustomer) "Customer" else "Supplier",
                        color = Color(if (fromCustomer) 0xFFBFC8D8 else 0xFFB9F7F8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The shown line is built by chatMessageText from both the body and the
                    // attachment kind. The same string is handed to the Copy action.
                    val rawLine = chatMessageText(message.body, message.attachmentKind)
                    Text(rawLine, color = Color.White, fontSize = 15.sp)
                    // Copy is offered only for non-blank text on messages that are not the
                    // customer's. Empty or whitespace-only lines get no button.
                    if (rawLine.isNotBlank() && !fromCustomer) {
                        TextButton(
                            onClick = CopyAccountDetailsAction(context, rawLine),
                            contentPadding = PaddingValues(0.dp),
                        ) { Text("Copy") }
                    }
                    // The preview appears only when attachmentPath is non-null. It gets the user's
                    // access token, and both callbacks are bound to this message so that open and
                    // save act on it.
                    message.attachmentPath?.let { path ->
                        AttachmentPreview(
                            accessToken = user.accessToken,
                            path = path,
                            attachmentKind = message.attachmentKind,
                            onOpen = OpenAttachmentAction(onOpenAttachment, message),
                            onSave = SaveAttachmentAction(onSaveAttachment, message),
                        )
                    }
                }
            }
        }
    }
}
