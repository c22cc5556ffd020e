/*
 * Holds a game's id, name, emoji and availability flag as an immutable value.
 */
package com.prirozo.supplier

data class LiveGame(
    val id: String,
    val name: String,
    val emoji: String,
    val isAvailable: Boolean
)
