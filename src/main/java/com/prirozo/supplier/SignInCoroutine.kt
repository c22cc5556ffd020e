/*
 * Runs one sign-in attempt and reports the outcome only through shared Compose states: on success
 * currentUser receives a new AppUser, and on any failure loginError receives a message while
 * currentUser is left unchanged. Each step returns a Result that is folded, so failures become
 * messages rather than thrown exceptions. isSigningIn is cleared afterwards on every path that
 * completes normally.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.runtime.MutableState

/** Handles the async sign-in flow: auth → device registration → profile load. */
internal class SignInCoroutine(
    private val email: String,
    private val password: String,
    private val context: Context,
    private val loginError: MutableState<String?>,
    private val currentUser: MutableState<AppUser?>,
    private val isSigningIn: MutableState<Boolean>,
) {

    suspend fun run() {
        SupabaseAuth.signIn(email, password).fold(
            onSuccess = signIn@{ session ->
                val deviceIdentity = FirebaseNotifications.deviceIdentity(context)
                // Only supplier and customer sessions register the device; any other role goes
                // straight to loading the profile.
                if (session.role == "supplier" || session.role == "customer") {
                    val registration = FirebaseNotifications.syncCurrentDevice(
                        context = context,
                        accessToken = session.accessToken,
                        userId = session.userId,
                        role = session.role,
                    )
                    // A failed registration stops sign-in before the profile is fetched or the
                    // refresh token is saved; return@signIn leaves only the success lambda, so
                    // isSigningIn is still reset below.
                    if (registration.isFailure) {
                        loginError.value = "Device registration failed. Please try again."
                        return@signIn
                    }
                }
                // The AppUser's role comes from this profile, lowercased, not from the session
                // role checked above.
                SupabaseLive.loadProfile(session.accessToken, session.userId).fold(
                    onSuccess = { profile ->
                        saveRefreshToken(context, session.refreshToken)
                        currentUser.value = AppUser(
                            userId = session.userId,
                            email = session.email,
                            password = "",
                            role = profile.role.lowercase(),
                            displayName = profile.displayName.ifBlank {
                                session.email.substringBefore('@').ifBlank { "Customer" }
                            },
                            coinRate = profile.coinRate,
                            balanceCoins = profile.balanceCoins,
                            accessToken = session.accessToken,
                            deviceId = deviceIdentity.id,
                            sessionIssuedAtEpochSeconds = session.issuedAtEpochSeconds,
                        )
                    },
                    onFailure = { error ->
                        clearSavedSession(context)
                        loginError.value = error.message ?: "Profile could not be loaded"
                    },
                )
            },
            onFailure = { error -> loginError.value = error.message ?: "Live login failed" },
        )
        // Runs after both success and failure, so the progress flag ends once the attempt ends.
        isSigningIn.value = false
    }
}
