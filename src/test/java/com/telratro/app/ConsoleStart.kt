package com.telratro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts the console under Robolectric as Android starts it, lets
 * the splash pass, taps the texts listed in -Dconsole.taps (comma-separated; "tag/text" taps the
 * text inside the element with that test tag) as a user would,
 * prints the texts on the screen and writes target/console.png.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConsoleStart {
    @get:Rule val console = run { loopbackWifi(); consoleRule() }

    @Test
    fun start() {
        console.pastSplash()
        System.getProperty("console.taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { item ->
            val text = item.substringAfter('/').trim()
            console.waitUntil(10_000) { console.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
            if ('/' in item) console.tapIn(item.substringBefore('/').trim(), text) else console.tap(text)
            console.mainClock.advanceTimeBy(5_000)
        }
        console.waitForIdle()
        console.onAllNodes(isRoot().not().and(hasText("", substring = true)), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            }
        val view = console.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/console.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${file.absolutePath}")
    }
}
