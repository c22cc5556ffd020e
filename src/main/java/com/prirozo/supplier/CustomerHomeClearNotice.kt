/*
 * Clears the customer notice by setting the shared state to null whenever invoked.
 */
package com.prirozo.supplier

import androidx.compose.runtime.MutableState

internal class CustomerHomeClearNotice(
    private val customerNotice: MutableState<String?>
) : () -> Unit {

    override fun invoke() {

        customerNotice.value = null
    }
}
