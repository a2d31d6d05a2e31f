/*
 * Recognises text in a bitmap with the on-device Firebase ML Kit recogniser and paints remotely
 * translated text over each text block. recognizeText turns the recogniser's task callbacks into a
 * suspend call. translateBitmap sends each block through translateText and draws a white text view
 * holding the result at the block's first corner. retranslate depends on visionText having been
 * stored beforehand, and the language fields it changes are the ones translateText reads.
 */
package app.ocr.translate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.camera.ocr.TranslateImageAction
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.photo.translation.R
import com.cylerex.camera.translate.trans.HiTranslator
import com.cylerex.tengine.Trans
import com.cylerex.tengine.lang.languageTagToLangMap
import app.base.BaseApp
import app.capture.CaptureMetadata
import app.ocr.remote.TranslationClient
import app.ocr.remote.TranslationService
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers

class BitmapTranslator(private val context: Context,
                       var sourceBitmap: Bitmap,
                       var sourceLanguage: String,
                       var targetLanguage: String,
                       var metadata: CaptureMetadata?
    ) {


    private val remoteTranslator: TranslationService = TranslationClient(context)

    /**
     * Public and null until assigned; BitmapTranslationFlow reads it and emits a failure instead
     * of rendering while it is still null.
     */
    var visionText: FirebaseVisionText? = null

    /**
     * Recognises the text of sourceBitmap and lays its translation over it.
     */
    fun translate(): LiveData<Result<Bitmap>> = liveData {
        // The action receives this translator, an ML Kit image built from sourceBitmap and the
        // liveData scope, so whatever it emits becomes this LiveData's value.
        TranslateImageAction(this@BitmapTranslator, FirebaseVisionImage.fromBitmap(sourceBitmap)).translate(this)
    }

    /**
     * Translates the text of the last recognition again into other languages, off the main thread.
     */
    fun retranslate(source: String, target: String): LiveData<Result<Bitmap>> = liveData(Dispatchers.IO) {
        // The flow writes source and target into this translator's language fields, so they stay
        // in effect for later translateText calls.
        BitmapTranslationFlow(this@BitmapTranslator, source, target).emitTranslation(this)
    }

    suspend fun recognizeText(visionImage: FirebaseVisionImage): FirebaseVisionText {
        // Suspends until one of the two listeners resumes the continuation, either with the
        // recognised text or with an exception.
        return suspendCoroutine { continuation ->
            val detector = FirebaseVision.getInstance()
                .onDeviceTextRecognizer
            detector.processImage(visionImage)
                .addOnSuccessListener(VisionSuccessListener(continuation))
                .addOnFailureListener(VisionFailureListener(continuation))

        }
    }

    private class VisionSuccessListener(private val continuation: Continuation<FirebaseVisionText>) :
        OnSuccessListener<FirebaseVisionText> {
        override fun onSuccess(visionText: FirebaseVisionText) {
            // An image with zero text blocks is reported as NoTextException, so callers never
            // receive an empty FirebaseVisionText.
            if (visionText.textBlocks.isEmpty()) {
                Log.d("ocr_translate", "success with no content")
                continuation.resumeWithException(NoTextException())
            } else {
                Log.d("ocr_translate", "success with text blocks, size:${visionText.textBlocks.size}")
                continuation.resume(visionText)
            }
        }
    }

    private class VisionFailureListener(private val continuation: Continuation<FirebaseVisionText>) :
        OnFailureListener {
        override fun onFailure(exception: Exception) {
            Log.d("ocr_translate", "detect vision image fail", exception)
            continuation.resumeWithException(exception)
        }
    }

    fun translateBitmap(visionText: FirebaseVisionText, bitmap: Bitmap): Bitmap {
        // Only the width and height of bitmap are used; the returned image holds the translated
        // patches on a transparent background, not the source pixels.
        val dst = Bitmap
            .createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        dst.setHasAlpha(true)

        //将蓝本作为画布，画笔不断在上面进行绘制，最关键的一点是，画布是蓝本，也就是说这个蓝本刚开始什么都没有，
        //然后我们在上面进行绘制，最后Canvas cv =new Canvas(bitmap)，bitmap会随着代码的不断执行在原来画布的基础上，
        //不断的进行绘制，最终cv里面包含的适最终绘制的效果，也就是最终的bitmap
        val canvas = Canvas(dst)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val background = Paint().apply { color = Color.WHITE }

        val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            density = BaseApp.appContext.resources.displayMetrics.density

            color = Color.BLACK
            textAlign = Paint.Align.LEFT
        }

        // Becomes true once any block gets a non-null translation; if every block is skipped or
        // fails, NoTextException is thrown even when blocks were recognised.
        var result = false

        for (block in visionText.textBlocks) {
            // Blocks without a bounding box or corner points are skipped, since both are needed to
            // size and place the patch.
            val rect = block.boundingBox ?: continue
            val text = block.text
            val corner = block.cornerPoints?.get(0) ?: continue

            // Errors are caught per block, so one failed request leaves that block untranslated
            // instead of aborting the others.
            val translation: String? = try {
                val translated = translateText(text)
                Log.d("ocr_translate", "translation reuslt:${translated?.valueMessage}")
                translated?.translation
            } catch (e: Exception) {
                Log.d("ocr_translate", "translate online error", e)
                e.printStackTrace()
                null
            }
            if (translation != null) {
                result = true
                // Render the translation into a view sized like the block and draw it at the block's first corner
                block.boundingBox?.apply {
                    val inflater = LayoutInflater.from(context)
                    val textView =
                        inflater.inflate(R.layout.layout_text, null) as AppCompatTextView
                    val viewWidth = this.width()
                    val viewHeight = this.height()
                    // layout gives the view block-sized bounds so draw has an area to paint; draw
                    // works in the view's own coordinates, so the block's offset does not shift
                    // the text.
                    textView.layout(left, top, right, bottom)
                    textView.width = viewWidth
                    textView.height = viewHeight
                    textView.layoutParams = ViewGroup.LayoutParams(viewWidth, viewHeight)
                    textView.measure(0, 0)
                    textView.setBackgroundColor(Color.WHITE)
                    textView.setText(translation)
                    val rendered = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
                    textView.draw(Canvas(rendered))
                    // The patch is placed at cornerPoints[0] rather than at boundingBox's left and
                    // top; where blocks overlap, later ones cover earlier ones.
                    canvas.drawBitmap(rendered, corner.x.toFloat(), corner.y.toFloat(), Paint())
                }
            }
        }

        if (result) {
            return dst
        }

        Log.d("ocr_translate", "dectcted no content")
        throw NoTextException()
    }

    fun translateText(input: String): HiTranslator.Result? {
        val azureLangs = languageTagToLangMap()
        // "auto" passes through unchanged; any other tag is mapped through languageTagToLangMap,
        // and a tag missing from the map falls back to "en".
        val from = if (sourceLanguage == "auto") sourceLanguage else (azureLangs[sourceLanguage] ?: "en")
        // Only the language subtag of the target is looked up, e.g. "zh-CN" yields "zh"; an
        // unmapped one falls back to "en".
        val to = Locale.forLanguageTag(targetLanguage)
        val outLang = azureLangs.get(to.language) ?: "en"

        val trans = Trans(
            from,
            outLang,
            input
        )
        val result = remoteTranslator.translate(trans)
        // A null reply makes translateBitmap skip the block; a non-null one is wrapped with the
        // unmapped sourceLanguage and targetLanguage, not with from and outLang.
        if (result != null) {
            return HiTranslator.Result(sourceLanguage,  targetLanguage, input, result.translation, result.code, result.errorMessage)
        } else {
            Log.d("debuglog", "result null")
        }
        return null
    }
}
