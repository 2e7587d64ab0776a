package com.telvofen.time.ui.view.capture.tree.viewholder;

import com.telvofen.time.core.model.ClientAssignment;
import com.telvofen.time.core.model.ComparableByDate;
import com.telvofen.time.core.model.ComparableByString;
import com.telvofen.time.core.model.entity.CapturedTime;

import org.joda.time.DateTime;

/**
 * A thread of the capture tree: the proposed entries of one event group, with their total, the
 * most recent captured time and the client assigned to them. Threads are told apart by their
 * event group.
 */
public class CaptureThread implements ComparableByDate, ComparableByString {

    private final String eventGroup;
    /** Seconds. */
    public long total;
    public CapturedTime recentTime;
    public ClientAssignment client;

    public CaptureThread(String eventGroup) {
        this.eventGroup = eventGroup;
    }

    /** Keeps the time when it starts later than the most recent one so far. */
    public void trySetRecentTime(CapturedTime time) {
        if (time != null && (recentTime == null || time.getStartTime().isAfter(recentTime.getStartTime()))) {
            recentTime = time;
        }
    }

    /** The event type of the thread's most recent entry, else its event group. */
    public String getEventName() {
        return client != null && client.getEventName() != null ? client.getEventName() : eventGroup;
    }

    @Override
    public DateTime getDateTime() {
        return recentTime != null ? recentTime.getStartTime() : null;
    }

    @Override
    public String getStringValue() {
        return getEventName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CaptureThread)) return false;
        String other = ((CaptureThread) o).eventGroup;
        return eventGroup == null ? other == null : eventGroup.equals(other);
    }

    @Override
    public int hashCode() {
        return eventGroup != null ? eventGroup.hashCode() : 0;
    }
}
