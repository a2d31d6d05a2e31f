package com.cylerex.camera.translate.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.appcompat.widget.AppCompatButton
import com.photo.translation.R

/**
 * The capture button: in the camera state it takes a picture, in the result state it goes back to
 * the camera.
 */
class CaptureButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    val cameraState = 0
    val resultState = 1

    /** Pulses while a picture is being translated. */
    val clickAnimation: Animation = AlphaAnimation(1f, 0.4f).apply {
        duration = 500
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }

    var state = cameraState
        set(value) {
            field = value
            setText(if (value == resultState) R.string.capture_back else R.string.capture_take)
            setBackgroundResource(if (value == resultState) R.drawable.capture_result else R.drawable.capture_camera)
        }

    init {
        state = cameraState
    }
}
