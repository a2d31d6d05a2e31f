/*
 * Static entry points for the camera translation screen. initialize stores the server key and
 * secret and the optional engine keys in public fields. The two start methods launch
 * CameraActivity, either for a result or with a screenshot path and id as extras.
 * enableScreenShotTranslate starts or stops the screenshot monitor for the application.
 */
package com.cylerex

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.annotation.Keep

import com.cylerex.translation.activity.CameraActivity

import app.core.ApplicationHolder
import app.core.screenshot.ScreenshotMonitor
import app.core.analytics.EventTracker

@Keep
object TranslationController {

    /**
     * Extra keys under which startTranslateFromUri hands the screenshot path and id to
     * CameraActivity.
     */
    const val SCREENSHOT_PATH = "screenshot_path"
    const val SCREENSHOT_ID = "screenshot_id"

    var serverAppKey: String? = null
    var serverAppSecret: String? = null
    
    var googleKey: String? = null
    var microsoftKey: String? = null

    /**
     * JvmOverloads lets Java callers omit the trailing engine keys, which then stay null.
     */
    @JvmOverloads
    @JvmStatic
    fun initialize(serverAppKey: String, serverAppSecret: String, googleKey:String? = null, microsoftKey: String? = null) {
        this.serverAppKey = serverAppKey
        this.serverAppSecret = serverAppSecret
        this.googleKey = googleKey
        this.microsoftKey = microsoftKey
    }

    @JvmOverloads
    @JvmStatic
    fun startCameraCollection(context: Activity, requestCode: Int = 0) {
        // Even with the default requestCode 0, the result is delivered to the caller's
        // onActivityResult, because any non-negative code returns one.
        context.startActivityForResult(Intent(context, CameraActivity::class.java), requestCode)
        EventTracker.logEvent("PT_enter")
    }

    @JvmOverloads
    @JvmStatic
    fun startTranslateFromUri(context: Context, screenShotPath: String, id: Long) {
        context.startActivity(
            Intent(context, CameraActivity::class.java).also {
                it.putExtra(SCREENSHOT_PATH, screenShotPath)
                it.putExtra(SCREENSHOT_ID, id)
                // NEW_TASK is needed because the Context may not be an Activity. Assigning flags
                // replaces any earlier ones.
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        )
    }

    @JvmStatic
    fun enableScreenShotTranslate(enable: Boolean) {
        if (enable) {
            ScreenshotMonitor.getInstance(ApplicationHolder.INSTANCE.application).startWatching()
        } else {
            ScreenshotMonitor.getInstance(ApplicationHolder.INSTANCE.application).stopWatching()
        }
    }
}
