package com.photo.translation

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.translation.activity.CameraActivity
import com.tencent.mmkv.MMKV
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Black lines of text on white, saved as a PNG: the picture that a test hands to the module. */
fun picture(vararg lines: String): File {
    val bitmap = Bitmap.createBitmap(640, 80 + 80 * lines.size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 44f; color = Color.BLACK }
    lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 100f + 80 * i, paint) }
    return File.createTempFile("picture", ".png").also { file ->
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Runs the main looper until the condition holds, while recognition and translation work. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun storeLanguages(source: String, target: String) {
    MMKV.defaultMMKV().encode("key_source_lang", source)
    MMKV.defaultMMKV().encode(CameraFragment.PREFER_KEY_TARGET_LANG, target)
}

fun launchCamera(
    intent: Intent = Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java)
): Pair<ActivityController<CameraActivity>, CameraFragment> {
    val controller = Robolectric.buildActivity(CameraActivity::class.java, intent).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller to controller.get().supportFragmentManager.fragments.first() as CameraFragment
}
