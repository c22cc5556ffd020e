package com.prirozo.supplier

import android.content.Context

// The refresh token of the last good sign-in, which restores the session on the next start.
private fun sessionPreferences(context: Context) =
    context.getSharedPreferences("coins247_session", Context.MODE_PRIVATE)

internal fun saveRefreshToken(context: Context, token: String) {
    sessionPreferences(context).edit().putString("refresh_token", token).apply()
}

internal fun savedRefreshToken(context: Context): String? =
    sessionPreferences(context).getString("refresh_token", null)?.takeIf { it.isNotBlank() }

internal fun clearSavedSession(context: Context) {
    sessionPreferences(context).edit().remove("refresh_token").apply()
}
