/*
 * A code event whose codes start at 1: SYNC_ALL is 1 and SYNC_SAVED_ENTRY is 2.
 */
package com.telvofen.time.ui.event;

public class SynchronizationEvent extends CodeEvent {

    public static final int SYNC_ALL = 1;
    public static final int SYNC_SAVED_ENTRY = 2;

    public SynchronizationEvent(int code) {
        super(code);
    }
}
