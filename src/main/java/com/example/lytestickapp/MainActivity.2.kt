package com.example.lytestickapp

/**
 * Formats as two uppercase hex digits with no prefix, e.g. 10 gives "0A".
 */
fun componentToHex(component: Int): String {
    var hexString = "0x00" // Fallback when formatting fails
    try {
        hexString = String.format("%02X", component)
    } catch (e: Exception) {
        println(e) // Log the error for debugging
    }
    return hexString
}
