/*
 * Turns a per-message key function into an index lookup over items.
 */
package com.prirozo.supplier

internal class ChatItemKey(
    private val key: (LiveMessage) -> Any,
    private val items: List<LiveMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
