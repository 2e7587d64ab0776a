package com.telvofen.time.ui.event;

/**
 * A setting chosen in a dialog, handed back to the settings screen: the type names the setting,
 * the data holds the chosen value (for NAME_DISPLAY, the list position as an Integer).
 */
public class PreferenceEvent {

    public enum Type {
        NAME_DISPLAY
    }

    private final Type type;
    private final Object data;

    public PreferenceEvent(Type type, Object data) {
        this.type = type;
        this.data = data;
    }

    public Type getType() {
        return type;
    }

    /**
     * Untyped: the receiver casts it by getType(), e.g. to Integer for NAME_DISPLAY, and a wrong
     * cast throws ClassCastException.
     */
    public Object getData() {
        return data;
    }
}
