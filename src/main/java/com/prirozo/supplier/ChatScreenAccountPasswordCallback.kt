/*
 * Stores each new value in the password state; unlike the login, sending never trims it.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class ChatScreenAccountPasswordCallback(
    private val accountPasswordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        accountPasswordState.value = newValue
    }
}
