/*
 * Content-type function that returns null for every item it is given.
 */
package com.prirozo.supplier

internal object ChatItemNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
