/*
 * Clears any supplier notice and switches to the inbox screen, usable anywhere a no-argument
 * callback is expected.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class ShowInboxAction(
    private val supplierNotice: MutableState<String?>,
    private val screen: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        supplierNotice.value = null
        screen.value = "inbox"
    }
}
