package com.photo.translation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.cylerex.TranslationController
import com.cylerex.translation.activity.CameraActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric is the Android host here, and this host activity does the host's part,
 * then saves what the camera screen shows (mvn process-test-classes exec:exec@start -Dpicture=...).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    class HostActivity : Activity()

    @Test
    fun start() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        TranslationController.initialize("example-key", "example-secret")
        TranslationController.startCameraCollection(host, 1)
        val started = shadowOf(host).nextStartedActivityForResult.intent
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = camera.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/camera-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("camera screen saved to ${file.absolutePath}")
    }
}
