/*
 * Inverts a shared Boolean state each time it is invoked, as a click handler.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class CustomerHomeTopUpToggle(private val topUpOpen: MutableState<Boolean>):
    () -> (Unit) {
    override operator fun invoke() { topUpOpen.value = !topUpOpen.value }
}
