package app.capture

/**
 * What the camera reports with a picture: its rotation in degrees.
 */
class CaptureMetadata(val rotation: Int)
