package com.prirozo.supplier

/**
 * A shared no-op () -> Unit for callbacks that should do nothing.
 */
private val EmptyAction = {}
