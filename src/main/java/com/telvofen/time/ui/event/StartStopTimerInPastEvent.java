/*
 * Carries a time-saver entry, a point in time and a message, each set once in the constructor and
 * read back through getters.
 */
package com.telvofen.time.ui.event;

import com.telvofen.time.core.model.TimeSaverEntry;

import org.joda.time.DateTime;

public class StartStopTimerInPastEvent {

    private final DateTime time;
    private final  TimeSaverEntry timeSaverEntry;
    private final String timerMessage;

    /**
     * Takes the entry before the time; no argument is checked, so null passes through.
     */
    public StartStopTimerInPastEvent( TimeSaverEntry timeSaverEntry, DateTime time, String timerMessage){
        this.timeSaverEntry = timeSaverEntry;
        this.time = time;
        this.timerMessage = timerMessage;
    }

    public TimeSaverEntry getTimeSaverEntry() {
        return timeSaverEntry;
    }

    public DateTime getTime() {
        return time;
    }

    public String getTimerMessage() {
        return timerMessage;
    }

}
