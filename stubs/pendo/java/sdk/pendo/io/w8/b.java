// Stand-in for the app-flow states inside the Pendo analytics SDK (not served by any registry), so
// that src/main/java/sdk/pendo/io/events/RAScreenDisplayDurationManagerAppFlowListener.kt compiles.
package sdk.pendo.io.w8;

public final class b {
    private b() {
    }

    public enum c {
        IN_FOREGROUND,
        IN_BACKGROUND
    }
}
