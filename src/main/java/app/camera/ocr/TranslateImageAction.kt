package app.camera.ocr

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.lifecycle.LiveDataScope
import app.ocr.translate.BitmapTranslator
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * A custom action for translating text. Recognizes the text in the input image
 * then annotates the text in the image with the translated text.
 */
internal class TranslateImageAction(
    private val translator: BitmapTranslator,
    private val visionImage: FirebaseVisionImage
) {

    /**
     * Emits exactly one Result per call: a failure from either stage, otherwise the rotated
     * bitmap.
     */
    suspend fun translate(scope: LiveDataScope<Result<Bitmap>>) {
        // Recognizes the text in the input image
        val text: FirebaseVisionText = try {
            // coroutineScope rethrows a failure from recognizeText's child coroutines here, so the
            // catch below handles it.
            coroutineScope {
                translator.recognizeText(visionImage)
            }
        } catch (e: Exception) {
            scope.emit(Result.failure<Bitmap>(e))
            // Returning stops annotation from running without recognized text.
            return
        }

        // Stored before annotation, so visionText stays set even if annotating fails.
        translator.visionText = text

        // Annotates the recognized text onto the image bitmap
        val result = try {
            // Bitmap work runs on the IO dispatcher, off the caller's thread.
            withContext(Dispatchers.IO) {
                val bitmap = visionImage.bitmap
                val annotatedBitmap = translator.translateBitmap(text, bitmap)

                // Rotate the result bitmap according to the rotation in the image metadata
                var rotationDegrees = 0
                // Integer division maps 0, 90, 180 and 270 to 0..3, e.g. 270 / 90 = 3, giving
                // -270. Any other value leaves the rotation at 0.
                val rotation = (translator.metadata?.rotation ?: 0) / 90
                when (rotation) {
                    0 -> rotationDegrees = 0
                    1 -> rotationDegrees = -90
                    2 -> rotationDegrees = -180
                    3 -> rotationDegrees = -270
                }
                val matrix = Matrix()
                matrix.postRotate(rotationDegrees.toFloat())

                Bitmap.createBitmap(
                    annotatedBitmap,
                    0,
                    0,
                    annotatedBitmap.width,
                    annotatedBitmap.height,
                    matrix,
                    true
                )
            }
        } catch (e: Exception) {
            scope.emit(Result.failure<Bitmap>(e))
            return
        }
        scope.emit(Result.success(result))
    }
}
