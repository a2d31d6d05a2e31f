package com.cylerex.tengine

/**
 * One translation request, with the translation service's language codes.
 */
data class Trans(val from: String, val to: String, val text: String)
