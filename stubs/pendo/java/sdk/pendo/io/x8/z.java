// Stand-in for the screen-duration report inside the Pendo analytics SDK (not served by any
// registry), so that RAScreenDisplayDurationManagerAppFlowListener.kt compiles. It only logs.
package sdk.pendo.io.x8;

import android.util.Log;

public final class z {
    private z() {
    }

    public static void a(long startTime, long duration, int screen) {
        Log.d("Pendo", "screen " + screen + " shown " + duration + " ms from " + startTime);
    }
}
