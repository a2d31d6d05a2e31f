package app.ocr.remote

import com.cylerex.camera.translate.trans.HiTranslator
import com.cylerex.tengine.Trans

interface TranslationService {
    /**
     * Blocks on the network; null when the service gives no answer.
     */
    fun translate(trans: Trans): HiTranslator.Result?
}
