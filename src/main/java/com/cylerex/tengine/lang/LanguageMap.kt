package com.cylerex.tengine.lang

import com.cylerex.camera.translate.photo.SourceLanguageCodes
import com.cylerex.camera.translate.photo.TargetLanguageCodes
import java.util.Locale

/**
 * Maps each language tag that the pickers offer, and its language subtag, to the translation
 * service's code: the language subtag.
 */
fun languageTagToLangMap(): Map<String, String> =
    "${SourceLanguageCodes()},${TargetLanguageCodes()}".split(",").filter { it != "auto" }
        .flatMap { tag ->
            val language = Locale.forLanguageTag(tag).language
            listOf(tag to language, language to language)
        }.toMap()
