package com.prirozo.supplier

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: MainActivity against the running stand-in, as a launcher tap (or, with
 * -Drequest_id=ID, a notification tap) starts it. Writes target/app-start.png and its visible text
 * to target/app-start.txt. Not part of the suite (run it by name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule val compose = appComposeRule()

    @Test fun start() {
        StandIn.pushes()
        val scenario = startApp(System.getProperty("request_id")?.takeIf { it.isNotBlank() })
        compose.waitForNoText("Restoring")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        File("target/app-start.txt").writeText(compose.onRoot().printToString())
        println(File("target/app-start.txt").readText())
    }
}
