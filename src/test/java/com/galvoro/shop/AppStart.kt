/*
 * Brings up the app for a one-off screenshot. It runs startAppProcess, launches MainActivity
 * through the package's launch intent, waits for Compose to settle, then draws the window's decor
 * view into an ARGB bitmap and writes it out as a PNG. Native graphics mode makes Robolectric
 * really render, so the file holds real pixels.
 */
package com.galvoro.shop

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher would (README: `mvn test -Dtest=AppStart`): MainActivity under
 * Robolectric with the stand-ins of stubs/ (its servers started by StubServers), and saves what the
 * screen shows to target/app-start.png.
 * Not a test: its name keeps it out of the normal test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        startAppProcess(context)
        // The !! ends the run at once if the package declares no launcher activity.
        val scenario = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        // Waits for the first composition and layout so the decor view has a size before it is
        // drawn.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's full size, so the system bars' area is included.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality value of 100 has no effect; the path is relative to
            // the working directory of the run.
            File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
