package app.ocr.translate

/**
 * No text was recognised in the picture, or no block of it was translated.
 */
class NoTextException : Exception("no text identified")
