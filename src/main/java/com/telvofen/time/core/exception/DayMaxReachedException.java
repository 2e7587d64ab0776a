/*
 * A checked exception with only the no-argument and message constructors, so it carries no cause
 * and no extra data.
 */
package com.telvofen.time.core.exception;

public class DayMaxReachedException extends Exception {

    private static final long serialVersionUID = 4564926323701375481L;

    public DayMaxReachedException() {
        super();
    }

    public DayMaxReachedException(String detailMessage) {
        super(detailMessage);
    }
}
