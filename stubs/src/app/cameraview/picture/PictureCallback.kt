// Stand-in for the camera library's per-capture callback (the device can't be had here): the
// stand-in engine reports each capture to the view's listeners.
package app.cameraview.picture

open class PictureCallback
