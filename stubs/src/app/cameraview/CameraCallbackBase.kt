// Stand-in for the camera library's listener base (the device can't be had here): what the
// stand-in CameraView reports.
package app.cameraview

abstract class CameraCallbackBase {
    open fun onCameraOpenFailed(exception: Exception) {}

    /** A taken picture: its encoded bytes and its rotation in degrees. */
    open fun onPictureTaken(data: ByteArray, rotation: Int) {}

    open fun onPictureFailed(exception: Exception) {}
}
