/*
 * Sets the shared history-open flag to false each time this callback is invoked.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class CustomerHomeCloseHistory(
    private val historyOpen: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {

        historyOpen.value = false
    }
}
