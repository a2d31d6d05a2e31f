// Stand-in for the camera library's focus marker (the device can't be had here): shows nothing.
package app.cameraview.markers

class AutoFocusMarker
