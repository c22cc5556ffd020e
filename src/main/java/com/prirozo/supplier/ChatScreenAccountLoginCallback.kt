/*
 * Writes each new value into the login state untrimmed; the send action trims it later.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class ChatScreenAccountLoginCallback(
    private val accountLoginState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        accountLoginState.value = newValue
    }
}
