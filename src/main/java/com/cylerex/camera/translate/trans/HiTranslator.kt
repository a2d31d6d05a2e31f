package com.cylerex.camera.translate.trans

class HiTranslator {

    /**
     * One translation: code 0 with the translation, or the service's error code and message.
     */
    data class Result(
        val source: String,
        val target: String,
        val input: String,
        val translation: String?,
        val code: Int,
        val errorMessage: String?
    ) {
        val valueMessage: String
            get() = "$source->$target code:$code translation:$translation error:$errorMessage"
    }
}
