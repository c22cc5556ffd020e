/*
 * Callable taking an email and password that marks sign-in as in progress, clears the previous
 * error and starts a SignInCoroutine in the given scope. That coroutine resets isSigningIn when it
 * finishes.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SignInSubmitAction(
    private val scope: CoroutineScope,
    private val isSigningIn: MutableState<Boolean>,
    private val loginError: MutableState<String?>,
    private val context: Context,
    private val currentUser: MutableState<AppUser?>,
) : (String, String) -> Unit {

    override fun invoke(email: String, password: String) {
        isSigningIn.value = true
        loginError.value = ""
        // The call returns at once; the outcome arrives later through loginError and currentUser.
        scope.launch {
            SignInCoroutine(
                email = email,
                password = password,
                context = context,
                loginError = loginError,
                currentUser = currentUser,
                isSigningIn = isSigningIn,
            ).run()
        }
    }
}
