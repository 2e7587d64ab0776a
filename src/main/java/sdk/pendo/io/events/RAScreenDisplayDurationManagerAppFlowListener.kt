package sdk.pendo.io.events

import sdk.pendo.io.j5.e
import sdk.pendo.io.w8.b
import sdk.pendo.io.x8.z

/**
 * Tracks screen display time when the application switches from foreground to background
 * or vice versa.
 */
internal object RAScreenDisplayDurationManagerAppFlowListener : e<b.c> {

    /**
     * On moving to the background, reports and accumulates the time spent on the current screen;
     * on returning to the foreground, restarts the timer.
     */
    override fun accept(appFlowEvent: b.c?) {
        val screenDisplayDurationManager: RAScreenDisplayDurationManager = RAScreenDisplayDurationManager

        // Only these two states act; a null or any other event leaves timer and total untouched.
        if (b.c.IN_BACKGROUND == appFlowEvent) {
            val now = System.currentTimeMillis()
            // Elapsed time is measured from the last foreground start, so a screen visible 2000 ms
            // adds 2000 to the accumulated total.
            val time = now - screenDisplayDurationManager.startTime
            z.a(screenDisplayDurationManager.startTime, time, screenDisplayDurationManager.currentScreen.hashCode())
            screenDisplayDurationManager.accumulativeTime += time
        } else if (b.c.IN_FOREGROUND == appFlowEvent) {
            // Resetting the start here keeps background time out of the next measurement.
            screenDisplayDurationManager.startTime = System.currentTimeMillis()
        }
    }
}
