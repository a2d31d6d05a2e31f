package app.core.screenshot

import android.app.Application
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.cylerex.TranslationController

/**
 * While watching, observes the media store's images and starts a translation for each new
 * screenshot.
 */
class ScreenshotMonitor private constructor(private val application: Application) {

    private var lastId = -1L

    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            val (id, path) = newestImage() ?: return
            // Only an image added after the last one seen counts, and only a screenshot.
            if (id > lastId) {
                lastId = id
                if (path.contains("screenshot", ignoreCase = true)) {
                    TranslationController.startTranslateFromUri(application, path, id)
                }
            }
        }
    }

    fun startWatching() {
        lastId = newestImage()?.first ?: -1L
        application.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer
        )
    }

    fun stopWatching() {
        application.contentResolver.unregisterContentObserver(observer)
    }

    @Suppress("DEPRECATION")
    private fun newestImage(): Pair<Long, String>? = application.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
        null, null, "${MediaStore.Images.Media._ID} DESC"
    )?.use { if (it.moveToFirst()) it.getLong(0) to it.getString(1) else null }

    companion object {
        @Volatile
        private var instance: ScreenshotMonitor? = null

        fun getInstance(application: Application): ScreenshotMonitor =
            instance ?: synchronized(this) {
                instance ?: ScreenshotMonitor(application).also { instance = it }
            }
    }
}
