/*
 * Lists the app build flavors, each with a readable description.
 */
package com.telvofen.time.core.analytics

enum class AppFlavor(val description: String) {
    DEFAULT("Default"),
    BLACKBERRY_DYNAMICS("BlackBerry Dynamics")
}
