package com.photo.translation

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.ocr.translate.BitmapTranslator
import app.ui.dialog.DiskUsageDialog
import com.cylerex.TranslationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What a host starts through TranslationController or its own activity. */
@RunWith(RobolectricTestRunner::class)
class HostTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The media store's images, newest last. */
    class MediaStoreImages : ContentProvider() {
        val images = mutableListOf<Pair<Long, String>>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)).apply {
                images.reversed().forEach { addRow(arrayOf(it.first, it.second)) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun watchForScreenshots() {
        val media = Robolectric.setupContentProvider(MediaStoreImages::class.java, MediaStore.AUTHORITY)
        media.images += 1L to "/sdcard/Pictures/Screenshots/old.png"
        TranslationController.enableScreenShotTranslate(true)
        media.images += 2L to "/sdcard/DCIM/Camera/photo.jpg"
        media.images += 3L to "/sdcard/Pictures/Screenshots/new.png"
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("/sdcard/Pictures/Screenshots/new.png", started.getStringExtra(TranslationController.SCREENSHOT_PATH))
        assertEquals(3L, started.getLongExtra(TranslationController.SCREENSHOT_ID, 0))

        TranslationController.enableScreenShotTranslate(false)
        media.images += 4L to "/sdcard/Pictures/Screenshots/later.png"
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun serviceKeysCarriedByRequests() {
        val translator = BitmapTranslator(app, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "en", "es", null)
        TranslationController.initialize("", "")
        assertEquals(401, translator.translateText("The red house")!!.code)
        TranslationController.initialize("test-key", "test-secret", "google-key", "microsoft-key")
        assertEquals("microsoft-key", TranslationController.microsoftKey)
        assertEquals("La casa roja", translator.translateText("The red house")!!.translation)
    }

    class ConfirmingHost : FragmentActivity(), DiskUsageDialog.ConfirmListener {
        var confirmed = false
        override fun onConfirm() {
            confirmed = true
        }
    }

    @Test
    fun diskUsageAlert() {
        val host = Robolectric.buildActivity(ConfirmingHost::class.java).setup().get()
        DiskUsageDialog().show(host.supportFragmentManager, "disk")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = host.supportFragmentManager.findFragmentByTag("disk") as DiskUsageDialog
        dialog.requireView().findViewById<View>(R.id.confirm).performClick()
        assertTrue(host.confirmed)

        val plain = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val alert = DiskUsageDialog()
        alert.show(plain.supportFragmentManager, "disk")
        shadowOf(Looper.getMainLooper()).idle()
        alert.requireView().findViewById<View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alert.dialog!!.isShowing)
    }
}
