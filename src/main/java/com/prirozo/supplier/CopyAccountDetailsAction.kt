/*
 * Copies a given message text to the clipboard under a fixed label when invoked.
 */
package com.prirozo.supplier

import android.content.Context

internal class CopyAccountDetailsAction(
    private val context: Context,
    private val messageText: String,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context = context, label = "Northwind account details", value = messageText)
    }
}
