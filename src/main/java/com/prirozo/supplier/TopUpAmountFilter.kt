package com.prirozo.supplier

import androidx.compose.runtime.MutableState

// Keeps only the digits of the input, at most 7 of them.
internal class TopUpAmountFilter(private val topUpAmountText: MutableState<String>):
    (String) -> (Unit) {
    /**
     * Non-digits are dropped before take(7), so they never use up the limit. For example,
     * "12a3,456789" becomes "1234567".
     */
    override operator fun invoke(input: String) { topUpAmountText.value = input.filter { char -> char.isDigit() }.take(7) }
}
