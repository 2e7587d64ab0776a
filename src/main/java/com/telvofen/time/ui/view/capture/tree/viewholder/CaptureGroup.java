package com.telvofen.time.ui.view.capture.tree.viewholder;

import com.telvofen.time.core.model.ComparableByDate;
import com.telvofen.time.core.model.ComparableByString;

import org.joda.time.DateTime;

/**
 * A header of the capture tree: the text shown for a group of threads (client, matter, type or
 * hour), the value that tells groups apart, and the group's total. Two groups are one when their
 * values are equal.
 */
public class CaptureGroup implements ComparableByDate, ComparableByString {

    public String text;
    public String valueForHashCode;
    public DateTime date;
    /** The group holds a thread whose client is only suggested. */
    public boolean soft;
    /** Seconds. */
    public long total;

    /** Shows the value and groups by it. */
    public void setSameValue(String value) {
        text = value;
        valueForHashCode = value;
    }

    @Override
    public DateTime getDateTime() {
        return date;
    }

    @Override
    public String getStringValue() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CaptureGroup)) return false;
        String other = ((CaptureGroup) o).valueForHashCode;
        return valueForHashCode == null ? other == null : valueForHashCode.equals(other);
    }

    @Override
    public int hashCode() {
        return valueForHashCode != null ? valueForHashCode.hashCode() : 0;
    }
}
