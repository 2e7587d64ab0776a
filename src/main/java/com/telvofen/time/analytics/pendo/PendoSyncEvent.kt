package com.telvofen.time.analytics.pendo

/**
 * The kinds of synchronization tracked, each under its event name.
 */
enum class PendoSyncEvent(val eventName: String) {
    /**
     * These names are what the analytics receive; renaming one reports a different event.
     */
    BACKGROUND("Background Sync"),
    TIME("Time Sync"),
    CAPTURE("Capture Sync")
}
