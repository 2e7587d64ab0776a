/*
 * Its codes defined here are MIDNIGHT_PASSED, 0, and SYNCHRONIZATION, 1.
 */
package com.telvofen.time.ui.event;

/**
 * Event for handle notifications.
 */
public class NotificationsEvent extends CodeEvent {

    public static final int MIDNIGHT_PASSED = 0;
    public static final int SYNCHRONIZATION = 1;

    public NotificationsEvent(int code) {
        super(code);
    }
}
