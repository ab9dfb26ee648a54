/*
 * Starts the app the way a device launcher would and saves one PNG of its first screen. The
 * launcher activity is resolved from the package's launch intent rather than named in code. The
 * activity is taken through setup, the main looper is drained so posted work has run, and the
 * decor view is then drawn into a bitmap.
 */
package com.selderix.driver

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.RideServer

/**
 * The start: `mvn -B test -Dtest=Launch` starts the stand-in server, the app and its launcher
 * activity under Robolectric, and writes a screenshot of the first screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @Test
    fun start() {
        // The property is read only for its side effect: it initialises the RideServer object
        // before the launcher activity is built.
        RideServer.shared
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // At xhdpi the density is 2, so the 360x640dp screen gives a 720x1280 pixel bitmap. The
        // layout from setup and idle must already be done, or the width and height would be zero
        // and createBitmap would throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/login.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file.path)
    }
}
