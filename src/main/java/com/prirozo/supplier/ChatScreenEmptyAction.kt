/*
 * Click action that does nothing, usable wherever a () -> Unit is required.
 */
package com.prirozo.supplier

internal object ChatScreenEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
