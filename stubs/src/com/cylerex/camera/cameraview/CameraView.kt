// Stand-in for the camera library's CameraView and the camera device, which can't be had here.
// The picture "in front of the lens" is the image file that the system property camera.picture
// names: the open view shows it as its preview and a capture hands its bytes to the listeners.
package com.cylerex.camera.cameraview

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.cameraview.CameraCallbackBase
import app.cameraview.controls.AudioMode
import app.cameraview.controls.CameraEngine
import app.cameraview.controls.CameraFacing
import app.cameraview.controls.CaptureMode
import app.cameraview.controls.FlashMode
import app.cameraview.controls.GridMode
import app.cameraview.controls.PreviewType
import app.cameraview.gesture.GestureAction
import app.cameraview.gesture.GestureType
import app.cameraview.markers.AutoFocusMarker
import app.cameraview.picture.PictureCallback
import java.io.File
import java.io.IOException

class CameraView(context: Context) : AppCompatImageView(context) {

    var engine = CameraEngine.CAMERA2
    var isExperimental = false
    var preview = PreviewType.GL_SURFACE
    var playSounds = true
    var grid = GridMode.OFF
    var flash = FlashMode.OFF
    var audio = AudioMode.OFF
    var facing = CameraFacing.BACK
    var mode = CaptureMode.PICTURE
    var autoFocusMarker: AutoFocusMarker? = null
    var frameProcessingFormat = 0
    val listeners = mutableListOf<CameraCallbackBase>()
    val cameraEngine = Engine()

    private var opened = false
    private val mainHandler = Handler(Looper.getMainLooper())

    fun mapGesture(type: GestureType, action: GestureAction) {}

    fun setUseDeviceOrientation(use: Boolean) {}

    fun setLifecycleOwner(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> open()
                Lifecycle.Event.ON_PAUSE -> close()
                Lifecycle.Event.ON_DESTROY -> destroy()
                else -> {}
            }
        })
    }

    fun isOpened() = opened

    fun open() {
        opened = true
        setImageBitmap(lens()?.let { BitmapFactory.decodeFile(it.path) })
    }

    fun close() {
        opened = false
        setImageDrawable(null)
    }

    fun destroy() {
        close()
        listeners.clear()
    }

    fun set(flash: FlashMode) {
        this.flash = flash
    }

    private fun lens() = System.getProperty("camera.picture")?.takeIf { it.isNotEmpty() }?.let(::File)

    inner class Engine {
        /** Reports the capture to the listeners on the main thread, as the device does. */
        fun takePicture(callback: PictureCallback) {
            val file = lens()
            mainHandler.post {
                try {
                    if (!opened || file == null) throw IOException("camera closed or nothing in front of the lens")
                    val data = file.readBytes()
                    listeners.forEach { it.onPictureTaken(data, 0) }
                } catch (e: IOException) {
                    listeners.forEach { it.onPictureFailed(e) }
                }
            }
        }
    }
}
