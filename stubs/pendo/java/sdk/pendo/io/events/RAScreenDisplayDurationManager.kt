// Stand-in for the screen-duration state inside the Pendo analytics SDK (not served by any
// registry), with the members RAScreenDisplayDurationManagerAppFlowListener.kt reads and writes.
package sdk.pendo.io.events

internal object RAScreenDisplayDurationManager {
    var startTime: Long = System.currentTimeMillis()
    var accumulativeTime: Long = 0
    var currentScreen: String? = null
}
