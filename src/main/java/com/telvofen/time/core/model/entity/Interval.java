/*
 * Holds a time span as a Joda start instant and an optional stop instant, where a null stop marks
 * an interval that is still open. Intervals are ordered by time of day rather than by full
 * instant, and an open one comes before a closed one with the same start. Equality instead uses
 * exact millisecond instants. Zone conversion builds new intervals and leaves this one as it was.
 * getDaysDiff classifies how the span sits across calendar days relative to the current date.
 */
package com.telvofen.time.core.model.entity;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Interval implements Comparable<Interval>, Serializable {

    private static final long serialVersionUID = -7241243657428521415L;

    private DateTime startTime;
    /**
     * A null stop means the interval is still running; isOpened reports this, and compareTo,
     * equals, convertToTimezone and getDaysDiff each branch on it.
     */
    private DateTime stopTime;

    public Interval(DateTime start) {
        // The constructors build fresh DateTime objects from their arguments.
        startTime = new DateTime(start);
        stopTime = null;
    }

    public Interval (DateTime start, DateTime stop) {
        startTime = new DateTime(start);
        stopTime= new DateTime(stop);
    }

    /**
     * Unlike the constructors, the setters store the given reference as is.
     */
    public void setStartTime(DateTime start) {
        startTime = start;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getStopTime() {
        return stopTime;
    }

    public void setStopTime(DateTime stop) {
        stopTime = stop;
    }

    public boolean isOpened() {
        return stopTime == null;
    }

    @Override
    public int compareTo(Interval other) {
        // Only the local time of day is compared, so 23:00 on Monday sorts after 08:00 on Tuesday
        // because the dates are ignored.
        if (this.startTime.toLocalTime().isBefore(other.getStartTime().toLocalTime())) {
            return -1;
        }
        if (this.startTime.toLocalTime().isAfter(other.getStartTime().toLocalTime())) {
            return 1;
        }
        // Two open intervals with equal starts compare as 0.
        if (this.stopTime == null && other.getStopTime() == null) {
            return 0;
        }
        // With equal starts, an open interval sorts before a closed one, and two closed ones are
        // ordered by stop time of day; for example, stops at 10:00 and 11:00 give -1.
        if (this.stopTime == null || (other.getStopTime() != null && this.stopTime.toLocalTime().isBefore(other.getStopTime().toLocalTime()))) {
            return -1;
        }
        // Reached only when this stop is set, so an open other interval makes this one sort after
        // it.
        if (other.getStopTime() == null || this.stopTime.toLocalTime().isAfter(other.getStopTime().toLocalTime())) {
            return 1;
        }
        // Equal start and stop times of day give 0 even on different dates, so compareTo can
        // return 0 where equals returns false.
        return 0;
    }

    public Interval convertToUtc() {
        return convertToTimezone(DateTimeZone.UTC);
    }

    public Interval convertToLocal() {
        return convertToTimezone(DateTimeZone.getDefault());
    }

    public Interval convertToTimezone(DateTimeZone tz) {
        // withZone keeps the same instant and changes only the zone used to show its fields.
        DateTime start = startTime.withZone(tz);
        if (stopTime != null) {
            DateTime stop = stopTime.withZone(tz);
            return new Interval(start, stop);
        }
        return new Interval(start);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || Interval.class != o.getClass()) {
            return false;
        }

        Interval interval = (Interval) o;

        boolean isEqualsStartTime = startTime.getMillis() == interval.startTime.getMillis();
        // Two null stops match. Otherwise a null stop is taken as 0 milliseconds on its side
        // before the millisecond values are compared.
        boolean isEqualsStopTime = (stopTime == null && interval.stopTime == null)
                || (((stopTime == null) ? 0 : stopTime.getMillis()) == ((interval.stopTime == null) ? 0 : interval.stopTime.getMillis()));
        return isEqualsStopTime && isEqualsStartTime;
    }

    /**
     * Hashes the instants in milliseconds, following the rule used by equals.
     */
    @Override
    public int hashCode() {
        int hash = startTime != null ? Long.valueOf(startTime.getMillis()).hashCode() : 0;
        hash = 31 * hash + (stopTime != null ? Long.valueOf(stopTime.getMillis()).hashCode() : 0);
        return hash;
    }

    /**
     * An open interval gives 0. One that starts and stops on the same day gives 0, or 1 when
     * today is the day after closestDate. One that spans several days gives 1 when
     * today is one past the start day, and -1 otherwise.
     */
    public int getDaysDiff (LocalDate closestDate) {
        if (stopTime != null) {
            // Counts whole calendar days between the start and stop dates in the interval's own
            // zone; 23:00 on the 3rd to 01:00 on the 4th gives 1.
            int daysDiff = Days.daysBetween(startTime.toLocalDate(), stopTime.toLocalDate()).getDays();

            // LocalDate.now() reads the date in the default zone.
            LocalDate today = LocalDate.now();

            if (daysDiff == 0) {
                // Whole dates are compared, so a month boundary (today 1st, closest 31st) gives 1.
                if (Days.daysBetween(closestDate, today).getDays() == 1) {
                    return 1;
                }
            } else {
                // With a start on the 10th, a today of the 11th gives 1, and a today of the 12th
                // or later gives -1.
                if (Days.daysBetween(startTime.toLocalDate(), today).getDays() == 1) {
                    return 1;
                }
                return -1;
            }
            // Reached only when daysDiff is 0, so this returns 0.
            return daysDiff;
        }
        return 0;
    }
}
