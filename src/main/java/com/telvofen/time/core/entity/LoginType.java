package com.telvofen.time.core.entity;

/**
 * How the user signed in; stored in the preferences by its value.
 */
public enum LoginType {
    /**
     * The int values are stored, so do not renumber or reuse them.
     */
    Basic(0),
    OAuth(1),
    IDM(2);

    private final int value;

    LoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value reads as Basic, the preferences' default.
     */
    public static LoginType fromInt(int value) {
        // Example: fromInt(1) is OAuth; fromInt(5) falls through to Basic.
        for (LoginType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Basic;
    }
}
