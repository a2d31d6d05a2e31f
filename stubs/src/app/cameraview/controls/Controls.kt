// Stand-in for the camera library's controls (the device can't be had here): only the values
// that CameraSourceImpl sets.
package app.cameraview.controls

enum class AudioMode { OFF }

enum class CameraEngine { CAMERA2 }

enum class CameraFacing { BACK }

enum class CaptureMode { PICTURE }

enum class FlashMode { OFF, TORCH }

enum class GridMode { OFF }

enum class PreviewType { GL_SURFACE }
