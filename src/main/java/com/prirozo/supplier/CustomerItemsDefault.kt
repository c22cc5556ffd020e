package com.prirozo.supplier

// Content type used when no content type is given for a list item
object CustomerItemsDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(it: Any?): Any? = null
}
