package app.core.analytics

import android.util.Log

/**
 * Records the module's events to Logcat; no analytics service is attached.
 */
object EventTracker {
    private const val TAG = "EventTracker"

    fun logEvent(event: String) {
        Log.i(TAG, event)
    }

    fun logEvent(event: String, key: String, value: String) {
        Log.i(TAG, "$event $key=$value")
    }
}
