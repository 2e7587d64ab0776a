/*
 * Pairs an entry with one of three codes, STOP_TIMER_IN_PAST 0, STOP_TIMER_NOW 1 or
 * LEAVE_TIMER_RUNNING 2; the entry is also a public field.
 */
package com.telvofen.time.ui.event;

import com.telvofen.time.core.model.entity.Entry;

public class OvernightTimerEvent extends CodeEvent {
    public Entry entry;

    public static final int STOP_TIMER_IN_PAST = 0;
    public static final int STOP_TIMER_NOW = 1;
    public static final int LEAVE_TIMER_RUNNING = 2;

    public OvernightTimerEvent(int code, Entry entry) {
        super(code);
        this.entry = entry;
    }

    public Entry getEntry() {
        return entry;
    }
}
