/*
 * Holds one message; body and attachment are nullable, and deleteAfter and attachmentKind default
 * to null when omitted.
 */
package com.prirozo.supplier

data class LiveMessage(
    val id: String,
    val senderId: String,
    val body: String?,
    val attachmentPath: String?,
    val createdAt: String,
    val deleteAfter: String? = null,
    val attachmentKind: String? = null
)
