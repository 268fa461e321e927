/*
 * Launches MainActivity once with a permitted stick plugged in and lets Compose settle. It then
 * prints the screen's texts and the stick's colour, and saves the window as a PNG; texts() walks
 * the semantics tree to collect what the screen shows.
 */
package com.example.lytestickapp

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.lytestickapp.stubs.LedStick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command, `mvn -B test -Dtest=StartApp`: Robolectric creates MainActivity as
 * Android would, with the stand-in stick plugged in and permitted; this prints what the screen shows
 * and the stick's colour, and writes the screen to target/screen.png. Its name keeps it out of the
 * normal test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stick = LedStick().apply { plugIn() }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.waitForIdle()
            // The unmerged tree keeps every Text node separate, so texts that are merged into a
            // button's node are listed one by one.
            println("Screen:\n" + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
            println("Stick colour: ${stick.readColour() ?: "none set yet"}")
            app.onActivity { activity ->
                val view = activity.window.decorView
                val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // The copy is handed to a main-looper handler and its result is ignored; idling
                // the looper next lets it finish before the bitmap is saved.
                PixelCopy.request(activity.window, screen, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                // PNG is lossless, so the quality of 100 is ignored.
                File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Picture of the screen: target/screen.png")
            }
        }
    }

    /**
     * Works depth first: a node's own texts come before its children's, and nodes without Text add
     * nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
