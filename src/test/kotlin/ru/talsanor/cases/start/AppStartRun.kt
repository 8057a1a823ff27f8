package ru.talsanor.cases.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.talsanor.cases.MainActivity
import ru.talsanor.cases.ui.RoomServiceRule
import ru.talsanor.stubs.CabinetStub

/**
 * The start: runs MainActivity in its host (Robolectric) against the cabinet stand-in on
 * 127.0.0.1, prints what the first screen shows and saves a screenshot of the window.
 * Not a test of the project (its name matches no test pattern); `mvn -q test-compile exec:exec@start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartRun {
    // The host's part: Robolectric binds no services by itself, so Room's gets its binder by hand.
    @get:Rule(order = 0) val roomService = RoomServiceRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        // What the first screen shows: its texts and descriptions, top to bottom.
        println("first screen:")
        compose.onRoot(useUnmergedTree = true).printToString().lines()
            .filter { "Text = " in it || "ContentDescription = " in it }
            .forEach { println("  " + it.substringAfter("= ").trim('\'', '[', ']')) }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("talsanor.screenshot", "target/start-screen.png"))
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 0
            val stub = CabinetStub.start(port, mapOf("lawyer@example.ru" to "demo-password"), File("stubs/cards"))
            System.setProperty("talsanor.cabinet.origin", stub.origin)
            println("cabinet stand-in on ${stub.origin} (lawyer@example.ru / demo-password)")
            val result = JUnitCore.runClasses(AppStartRun::class.java)
            result.failures.forEach { println(it.trace) }
            stub.stop()
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
