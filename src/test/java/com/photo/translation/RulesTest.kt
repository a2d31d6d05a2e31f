package com.photo.translation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import app.capture.CaptureMetadata
import app.ocr.translate.BitmapTranslator
import app.ocr.translate.NoTextException
import app.translation.RecognitionStage
import app.translation.dispatch.TranslationDispatcher
import app.translation.flow.FlowStep
import app.translation.listener.StateListener
import app.translation.model.TranslationSession
import app.translation.model.TranslationState
import app.translation.resolver.SessionStateResolver
import com.cylerex.TranslationController
import com.cylerex.camera.translate.photo.CameraFragment
import com.google.firebase.ml.common.FirebaseMLException
import com.google.firebase.ml.vision.text.FirebaseVisionText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.IOException

/** The rules that the camera screen and the translator rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)

    @Before
    fun keys() {
        TranslationController.initialize("test-key", "test-secret")
    }

    private fun <T> LiveData<T>.await(): T {
        var value: T? = null
        observeForever { value = it }
        waitUntil { value != null }
        return value!!
    }

    @Test
    fun languageMapping() {
        val auto = BitmapTranslator(app, blank, "auto", "en", null)
        assertEquals("The red house", auto.translateText("La casa roja")!!.translation)
        val unknownSource = BitmapTranslator(app, blank, "xx", "es", null)
        assertEquals("La casa roja", unknownSource.translateText("The red house")!!.translation)
        val regionalTarget = BitmapTranslator(app, blank, "en", "es-MX", null)
        assertEquals("La casa roja", regionalTarget.translateText("The red house")!!.translation)
    }

    @Test
    fun translateBitmapSkipsBlocksWithoutPlace() {
        val translator = BitmapTranslator(app, blank, "en", "es", null)
        val box = Rect(10, 10, 150, 40)
        val corners = arrayOf(Point(10, 10), Point(150, 10), Point(150, 40), Point(10, 40))
        val layer = translator.translateBitmap(FirebaseVisionText(listOf(
            FirebaseVisionText.TextBlock("The dog", null, corners),
            FirebaseVisionText.TextBlock("The cat", Rect(10, 100, 150, 130), null),
            FirebaseVisionText.TextBlock("The red house", box, corners)
        )), blank)
        assertEquals(255, layer.getPixel(12, 12) ushr 24)
        assertEquals(0, layer.getPixel(12, 102) ushr 24)

        val untranslated = FirebaseVisionText(listOf(FirebaseVisionText.TextBlock("The dog", null, corners)))
        assertTrue(runCatching { translator.translateBitmap(untranslated, blank) }.exceptionOrNull() is NoTextException)
    }

    @Test
    fun translationTurnsByTheRotation() {
        val photo = BitmapFactory.decodeFile(picture("The red house is big").path)
        val result = BitmapTranslator(app, photo, "en", "es", CaptureMetadata(90)).translate().await()
        assertEquals(photo.height, result.getOrThrow().width)
        assertEquals(photo.width, result.getOrThrow().height)
    }

    @Test
    fun retranslateNeedsAnEarlierRecognition() {
        val result = BitmapTranslator(app, blank, "en", "es", null).retranslate("en", "es").await()
        assertTrue(result.exceptionOrNull() is IllegalAccessException)
    }

    @Test
    fun stateMoves() {
        val (_, fragment) = launchCamera()
        val success = mapOf(
            CameraFragment.STATE_TRANSLATING_CAMERA to CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS,
            CameraFragment.STATE_TRANSLATING_GALLERY to CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS,
            CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL to CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS,
            CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL to CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS,
            CameraFragment.STATE_CAMERA to CameraFragment.STATE_CAMERA
        )
        success.forEach { (from, to) ->
            fragment.currentStatus = from
            fragment.recognitionSuccess(blank)
            assertEquals(to, fragment.currentStatus)
        }
        val failure = mapOf(
            CameraFragment.STATE_TRANSLATING_CAMERA to CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL,
            CameraFragment.STATE_TRANSLATING_GALLERY to CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL,
            CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS to CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS
        )
        failure.forEach { (from, to) ->
            fragment.currentStatus = from
            fragment.recognitionFailure(null)
            assertEquals(to, fragment.currentStatus)
        }
    }

    @Test
    fun errorMessages() {
        val (_, fragment) = launchCamera()
        val message = fragment.requireView().findViewById<TextView>(R.id.fail_toast_text)
        fragment.recognitionFailure(FirebaseMLException("model", FirebaseMLException.UNAVAILABLE, null))
        assertEquals(app.getString(R.string.waiting_recognition_model_download), message.text.toString())
        fragment.recognitionFailure(IOException("offline"))
        assertEquals(app.getString(R.string.network_unavailable), message.text.toString())
        fragment.recognitionFailure(NoTextException())
        assertEquals(app.getString(R.string.no_content_identified), message.text.toString())
    }

    @Test
    fun tapsWithin300msAreDropped() {
        storeLanguages("en", "es")
        val (_, fragment) = launchCamera()
        val exchange = fragment.requireView().findViewById<View>(R.id.iv_exchange)
        exchange.performClick()
        exchange.performClick()
        assertEquals("es", fragment.sourceLiveData.value)
        Thread.sleep(300)
        exchange.performClick()
        assertEquals("en", fragment.sourceLiveData.value)
    }

    @Test
    fun swapAllowedOnlyIntoASourceLanguage() {
        val (_, fragment) = launchCamera()
        val exchange = fragment.requireView().findViewById<View>(R.id.iv_exchange)
        val pairs = mapOf(("auto" to "es") to false, ("en" to "hi") to false, ("de" to "fr") to true)
        pairs.forEach { (pair, allowed) ->
            fragment.sourceLiveData.value = pair.first
            fragment.targetLiveData.value = pair.second
            assertEquals(allowed, exchange.isEnabled)
        }
    }

    @Test
    fun sessionRules() {
        val session = TranslationSession()
        for (stage in RecognitionStage.values()) for (step in FlowStep.values()) {
            session.setStage(stage)
            session.setFlowStep(step)
            assertEquals(RecognitionStage.INITIALIZE, SessionStateResolver().resolveStage(session))
        }
        assertTrue(runCatching { TranslationDispatcher.dispatch(session) }.exceptionOrNull() is IllegalStateException)
        val notified = mutableListOf<TranslationState>()
        TranslationDispatcher.register(session.getMode(), session.getStage(), StateListener { notified += it })
        TranslationDispatcher.dispatch(session)
        assertEquals(listOf(session), notified)
    }
}
