// Stand-in for the camera library's gesture mapping (the device can't be had here): the stand-in
// keeps no gestures.
package app.cameraview.gesture

enum class GestureType { TAP, LONG_TAP, PINCH }

enum class GestureAction { AUTO_FOCUS, NONE, ZOOM }
