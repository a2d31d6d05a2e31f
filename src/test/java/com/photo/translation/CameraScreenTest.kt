package com.photo.translation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import app.cameraview.controls.FlashMode
import app.capture.CaptureMetadata
import com.cylerex.TranslationController
import com.cylerex.base.view.WheelView
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.translation.activity.CameraActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** What the camera screen does, each from where it starts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TranslationController.initialize("test-key", "test-secret")
        storeLanguages("en", "es")
        System.setProperty("camera.picture", picture("The red house is big").path)
    }

    private fun translations() = ShadowLog.getLogsForTag("ocr_translate").map { it.msg }
        .filter { it.startsWith("translation reuslt") }

    private fun CameraFragment.settled() =
        currentStatus != CameraFragment.STATE_TRANSLATING_CAMERA &&
            currentStatus != CameraFragment.STATE_TRANSLATING_GALLERY

    private fun CameraFragment.camera() =
        requireView().findViewById<ViewGroup>(R.id.preview_container).getChildAt(0) as CameraView

    private fun CameraFragment.overlay() = requireView().findViewById<ImageView>(R.id.overlay)

    private fun CameraFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun openCameraScreen() {
        storeLanguages("auto", "es")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TranslationController.startCameraCollection(host, 7)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        val (_, fragment) = launchCamera(started.intent)
        val camera = fragment.camera()
        assertTrue(camera.isOpened())
        assertNotNull(camera.drawable)
        assertEquals(app.getString(R.string.auto), fragment.text(R.id.tv_source_language))
        assertEquals("Spanish", fragment.text(R.id.tv_target_language))
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { it.msg == "PT_enter" })
    }

    @Test
    fun takePictureAndTranslate() {
        val (_, fragment) = launchCamera()
        fragment.requireView().findViewById<View>(R.id.btn_control).performClick()
        waitUntil { fragment.settled() }
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, fragment.currentStatus)
        assertEquals(View.VISIBLE, fragment.overlay().visibility)
        assertNotNull(fragment.overlay().drawable)
        assertTrue(translations().any { it.contains("La casa roja es grande") })
    }

    @Test
    fun captureOfflineOrWithoutText() {
        val (controller, fragment) = launchCamera()
        val control = fragment.requireView().findViewById<View>(R.id.btn_control)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        control.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        assertTrue(controller.get().window.decorView.shows(app.getString(R.string.network_unavailable)))

        shadowOf(connectivity).setActiveNetworkInfo(network)
        System.setProperty("camera.picture", picture().path)
        Thread.sleep(300)
        control.performClick()
        waitUntil { fragment.settled() }
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL, fragment.currentStatus)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.fail_toast).visibility)
        assertEquals(app.getString(R.string.no_content_identified), fragment.text(R.id.fail_toast_text))
    }

    private fun View.shows(text: String): Boolean = this is TextView && this.text.toString() == text ||
        this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) }

    @Test
    fun translateFromGallery() {
        val (controller, fragment) = launchCamera()
        fragment.requireView().findViewById<View>(R.id.iv_select_image).performClick()
        val pick = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)

        // A photo taken turned by 90 degrees comes first: its rotation must not turn the picked image.
        fragment.onPicturetaked(picture("The red house is big").readBytes(), CaptureMetadata(90))
        waitUntil { fragment.settled() }
        fragment.requireView().findViewById<View>(R.id.btn_control).performClick()
        Thread.sleep(300)
        fragment.requireView().findViewById<View>(R.id.iv_select_image).performClick()
        val again = shadowOf(controller.get()).nextStartedActivityForResult.intent
        val picked = Intent().setData(Uri.fromFile(picture("The red house is big")))
        shadowOf(controller.get()).receiveResult(again, Activity.RESULT_OK, picked)
        waitUntil { fragment.settled() }
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
        assertTrue(translations().any { it.contains("La casa roja es grande") })
        val preview = fragment.requireView().findViewById<ImageView>(R.id.iv_preview).drawable
        assertEquals(preview.intrinsicWidth, fragment.overlay().drawable.intrinsicWidth)
    }

    @Test
    fun translateSharedPicture() {
        val share = Intent(app, CameraActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("The red house is big")))
        val (_, fragment) = launchCamera(share)
        waitUntil { fragment.settled() }
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
        assertEquals(View.VISIBLE, fragment.overlay().visibility)
    }

    @Test
    fun translateScreenshot() {
        TranslationController.startTranslateFromUri(app, picture("The red house is big").path, 3L)
        val started = shadowOf(app).nextStartedActivity
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val (controller, fragment) = launchCamera(started)
        waitUntil { fragment.settled() }
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
        fragment.requireView().findViewById<View>(R.id.btn_control).performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun chooseLanguagesAndTranslateAgain() {
        val (_, fragment) = launchCamera()
        fragment.requireView().findViewById<View>(R.id.btn_control).performClick()
        waitUntil { fragment.settled() }
        Thread.sleep(300)
        fragment.requireView().findViewById<View>(R.id.tv_source_language).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val source = sheet.findViewById<WheelView>(R.id.np_source_picker)!!
        val target = sheet.findViewById<WheelView>(R.id.np_target_picker)!!
        assertEquals("English", source.displayedValues[source.selectedItemPosition])
        assertEquals("Spanish", target.displayedValues[target.selectedItemPosition])

        source.selectedItemPosition = 0
        sheet.findViewById<View>(R.id.submit_language)!!.performClick()
        assertEquals("auto", MMKV.defaultMMKV().decodeString("key_source_lang", null))
        assertEquals("es", MMKV.defaultMMKV().decodeString("key_target_lang", null))
        assertEquals(app.getString(R.string.auto), fragment.text(R.id.tv_source_language))
        waitUntil { fragment.settled() && translations().any { it.startsWith("translation reuslt:auto->es") } }
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, fragment.currentStatus)
    }

    @Test
    fun swapLanguages() {
        val (_, fragment) = launchCamera()
        val exchange = fragment.requireView().findViewById<View>(R.id.iv_exchange)
        assertTrue(exchange.isEnabled)
        exchange.performClick()
        assertEquals("es", MMKV.defaultMMKV().decodeString("key_source_lang", null))
        assertEquals("en", MMKV.defaultMMKV().decodeString("key_target_lang", null))
        assertEquals("Spanish", fragment.text(R.id.tv_source_language))
        assertEquals("English", fragment.text(R.id.tv_target_language))
    }

    @Test
    fun torchFollowsTheBox() {
        val (controller, fragment) = launchCamera()
        val box = fragment.requireView().findViewById<CheckBox>(R.id.torch_selector)
        val camera = fragment.camera()
        box.performClick()
        assertEquals(FlashMode.TORCH, camera.flash)
        assertTrue(box.isChecked)
        controller.pause()
        assertEquals(FlashMode.OFF, camera.flash)
        assertFalse(box.isChecked)
    }

    @Test
    fun backAndClose() {
        val (controller, fragment) = launchCamera()
        fragment.currentStatus = CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        assertFalse(controller.get().isFinishing)
        fragment.requireView().findViewById<View>(R.id.iv_finish).performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun tapTogglesOverlay() {
        val (_, fragment) = launchCamera()
        val preview = fragment.requireView().findViewById<View>(R.id.iv_preview)
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        fragment.overlay().visibility = View.VISIBLE
        preview.dispatchTouchEvent(tap)
        assertEquals(View.VISIBLE, fragment.overlay().visibility)
        fragment.currentStatus = CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS
        preview.dispatchTouchEvent(tap)
        assertEquals(View.GONE, fragment.overlay().visibility)
        preview.dispatchTouchEvent(tap)
        assertEquals(View.VISIBLE, fragment.overlay().visibility)
    }

    @Test
    fun takeLanguageChosenElsewhere() {
        val (_, fragment) = launchCamera()
        fragment.onActivityResult(CameraFragment.REQUEST_CODE_SELECT_SOURCE_LANGUAGE, Activity.RESULT_OK,
            Intent().putExtra("languageTag", "fr"))
        fragment.onActivityResult(CameraFragment.REQUEST_CODE_SELECT_TARGET_LANGUAGE, Activity.RESULT_OK,
            Intent().putExtra("languageTag", "de"))
        assertEquals("fr", MMKV.defaultMMKV().decodeString("key_source_lang", null))
        assertEquals("de", MMKV.defaultMMKV().decodeString("key_target_lang", null))
    }
}
