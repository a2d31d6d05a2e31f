/*
 * Re-translates an already recognised image into a new language pair and reports it through a
 * LiveData scope. It reads the translator's stored visionText, writes the new languages into the
 * translator, then renders from its sourceBitmap, emitting one success or one failure.
 */
package app.ocr.translate

import android.graphics.Bitmap
import androidx.lifecycle.LiveDataScope

class BitmapTranslationFlow(private val translator: BitmapTranslator,
                            private val sourceLanguage: String,
                            private val targetLanguage: String
) {

    suspend fun emitTranslation(ld: LiveDataScope<Result<Bitmap>>) {
        val visionText = translator.visionText

        if (visionText != null) {
            // The languages stay set on the translator even if rendering below fails.
            translator.sourceLanguage = sourceLanguage
            translator.targetLanguage = targetLanguage
            val bitmap = try {
                translator.translateBitmap(visionText, translator.sourceBitmap)
            } catch (e: Exception) {
                ld.emit(Result.failure(e))
                return
            }
            ld.emit(Result.success(bitmap))
        } else {
            ld.emit(
                Result.failure(
                    IllegalAccessException(
                        "illegal access language change"
                    )
                )
            )
        }
    }

}
