package com.telvofen.time

/**
 * Holds app-wide compile-time constants, including a boolean flag set to false.
 */
object GlobalConstants {
    const val APP_CENTER_IDENTIFIER = "<APP_CENTER_APP_SECRET>"
    const val USE_GOOD = false
}
