/*
 * Click handler that opens a dropdown by setting its shared flag true.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class OpenRedeemGameMenu(
    private val redeemGameMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        redeemGameMenuOpen.value = true
    }
}
