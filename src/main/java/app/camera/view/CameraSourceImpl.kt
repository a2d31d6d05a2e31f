/*
 * Adapts a CameraView to the CameraController interface. bindPreview builds and configures the
 * view, adds it to the parent at full size, ties it to the lifecycle owner and registers a
 * callback adapter; the remaining methods then drive that one view. Picture results and camera
 * failures reach the adapter, which forwards them to the current PictureListener. Flash changes
 * report a status code to the same listener.
 */
package app.camera.view

import app.camera.capture.CameraController
import app.capture.CaptureMetadata
import app.cameraview.CameraCallbackBase
import app.cameraview.picture.PictureCallback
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
import android.content.Context
import android.graphics.ImageFormat
import android.view.ViewGroup
import android.widget.FrameLayout.LayoutParams
import androidx.lifecycle.LifecycleOwner
import com.cylerex.camera.cameraview.CameraView

class CameraSourceImpl : CameraController {

    private lateinit var mCamera: CameraView
    /**
     * Null until setPictureListener is called; setFlashEnabled then skips notifying.
     */
    private var listener: CameraController.PictureListener? = null

    override fun bindPreview(context: Context, parent: ViewGroup, lifecycleOwner: LifecycleOwner) {

        // bindPreview must run first: startPreview, stopPreview, release, setFlashEnabled and
        // takePicture read mCamera and throw while it is unassigned.
        mCamera = CameraView(context).apply {

            engine = CameraEngine.CAMERA2

            isExperimental = true
            preview = PreviewType.GL_SURFACE

            playSounds = true
            grid = GridMode.OFF
            flash = FlashMode.OFF
            audio = AudioMode.OFF
            facing = CameraFacing.BACK
            mapGesture(GestureType.TAP, GestureAction.AUTO_FOCUS)
            mapGesture(GestureType.LONG_TAP, GestureAction.NONE)
            mapGesture(GestureType.PINCH, GestureAction.ZOOM)
            mode = CaptureMode.PICTURE
            autoFocusMarker = AutoFocusMarker()

            setUseDeviceOrientation(false)
            frameProcessingFormat = ImageFormat.YUV_420_888
        }

        parent.addView(mCamera, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        mCamera.setLifecycleOwner(lifecycleOwner)
        // The adapter is inner, so it reads the listener field at each callback; a listener set
        // after bindPreview still receives events.
        mCamera.listeners.add(CameraCallbackAdapter())
    }

    override fun setPictureListener(listener: CameraController.PictureListener) {
        this.listener = listener
    }

    override fun startPreview() {
        // Opens only when closed, so repeated startPreview calls leave an open camera untouched.
        if (!mCamera.isOpened()) {
            mCamera.open()
        }
    }

    override fun stopPreview() {
        mCamera.close()
    }

    override fun release() {
        mCamera.destroy()
    }

    // func 闪光灯开关
    override fun setFlashEnabled(on: Boolean) {

        // TORCH keeps the light on continuously instead of firing only at capture.
        val mode = if (on) FlashMode.TORCH else FlashMode.OFF
        mCamera.set(mode)
        // Status code 0 means torch on and 1 means off.
        listener?.onStatusChange(if (on) 0 else 1)
    }

    override fun takePicture() {
        // A new PictureCallback goes straight to the camera engine on each call.
        mCamera.cameraEngine.takePicture(PictureCallback())
    }

    /**
     * Every callback is dropped while listener is null.
     */
    inner class CameraCallbackAdapter : CameraCallbackBase() {
        override fun onPictureTaken(data: ByteArray, rotation: Int) {
            // The rotation is passed on unchanged inside CaptureMetadata, next to the raw picture
            // bytes.
            listener?.onPicturetaked(data, CaptureMetadata(rotation))
        }

        override fun onPictureFailed(exception: Exception) {
            listener?.onPicturetakeFail(exception)
        }

        override fun onCameraOpenFailed(exception: Exception) {
            listener?.cameraInitializeFail(exception)
        }
    }

}
