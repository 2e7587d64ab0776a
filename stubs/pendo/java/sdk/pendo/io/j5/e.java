// Stand-in for a listener type inside the Pendo analytics SDK (not served by any registry), so that
// src/main/java/sdk/pendo/io/events/RAScreenDisplayDurationManagerAppFlowListener.kt compiles.
package sdk.pendo.io.j5;

public interface e<T> {
    void accept(T value);
}
