/*
 * Adapts a per-message content-type function to index-based lookup over items.
 */
package com.prirozo.supplier

internal class ChatItemContentType(
    private val contentType: (LiveMessage) -> Any?,
    private val items: List<LiveMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
