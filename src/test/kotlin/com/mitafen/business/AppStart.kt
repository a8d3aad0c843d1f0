package com.mitafen.business

import android.graphics.Bitmap
import android.graphics.Canvas
import com.mitafen.business.view.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches SplashActivity against the backend stand-in, runs it until
 * it starts the next screen, prints that screen and saves a screenshot of it under target/start/.
 * Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart : Host() {
    @Test
    fun start() {
        val splash = launch(SplashActivity::class.java)
        waitUntil(20) { splash.isFinishing }
        val screen = next(splash)
        waitUntil { true }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/${screen.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${screen.javaClass.simpleName}, screenshot: ${file.absolutePath}")
    }
}
