/*
 * Immutable record of a user's id, email, role, two tokens and issue time.
 */
package com.prirozo.supplier

data class SupabaseSession(
    val userId: String,
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val role: String,
    val issuedAtEpochSeconds: Long
)
