/*
 * Singleton zero-argument action that does nothing, for callbacks that need no effect.
 */
package com.prirozo.supplier

internal data object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
