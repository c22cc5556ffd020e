/*
 * Callable that passes the update's apkUrl to the system in an ACTION_VIEW intent, so whichever
 * app handles that URI opens it.
 */
package com.prirozo.supplier

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenApkUrlAction(
    private val context: Context,
    private val update: AppUpdate,
) : () -> Unit {

    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl)))
    }
}
