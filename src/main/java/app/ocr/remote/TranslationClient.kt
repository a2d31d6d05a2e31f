package app.ocr.remote

import android.content.Context
import com.cylerex.TranslationController
import com.cylerex.camera.translate.trans.HiTranslator
import com.cylerex.tengine.Trans
import com.photo.translation.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Sends each request with the server key and secret to the translation server that the
 * translation_server_url setting names.
 */
class TranslationClient(context: Context) : TranslationService {

    private val serverUrl = context.getString(R.string.translation_server_url)

    override fun translate(trans: Trans): HiTranslator.Result? {
        val body = mapOf(
            "appKey" to TranslationController.serverAppKey,
            "appSecret" to TranslationController.serverAppSecret,
            "from" to trans.from,
            "to" to trans.to,
            "text" to trans.text
        ).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value ?: "", "UTF-8")}" }
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            return HiTranslator.Result(
                trans.from, trans.to, trans.text,
                answer.optString("translation").takeUnless { answer.isNull("translation") },
                answer.getInt("code"),
                answer.optString("errorMessage").takeUnless { answer.isNull("errorMessage") }
            )
        } finally {
            connection.disconnect()
        }
    }
}
