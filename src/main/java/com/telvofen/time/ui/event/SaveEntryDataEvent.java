/*
 * Pairs an Object payload with a code from the constants below. Nothing checks that the payload
 * fits the code, so receivers cast getData according to the code.
 */
package com.telvofen.time.ui.event;

public class SaveEntryDataEvent extends CodeEvent {

    public static final int ENTRY = 0;
    public static final int CLIENT = 1;
    public static final int MATTER = 2;
    /**
     * There is no code 3: DATE is 4, so codes run 0 to 2 and 4 to 12.
     */
    public static final int DATE = 4;
    public static final int RELEASED = 5;
    public static final int AMOUNT = 6;
    public static final int NARRATIVE = 7;
    public static final int USER_FIELD_VALUE = 8;
    public static final int ENTRY_TEMPLATE = 9;
    public static final int SPECIAL_USER_FIELD_DATE = 10;
    public static final int TEMPLATE_GROUP = 11;
    public static final int COMMENT = 12;

    private Object data;

    public SaveEntryDataEvent(int code, Object data) {
        super(code);
        this.data = data;
    }

    public Object getData() {
        return data;
    }

}
