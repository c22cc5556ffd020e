/*
 * Zero-argument callable that forwards to the shared logout function with the stored context,
 * current-user state and coroutine scope, so it can be passed as a callback.
 */
package com.prirozo.supplier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CustomerLogoutAction(
    private val context: Context,
    private val currentUser: MutableState<AppUser?>,
    private val scope: CoroutineScope,
) : () -> Unit {

    override fun invoke() {
        logout(context, currentUser, scope)
    }
}
