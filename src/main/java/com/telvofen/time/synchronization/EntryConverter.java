/*
 * Collapses an entry's time intervals into one interval. It starts at the earliest start time and
 * lasts as long as all closed intervals together plus the manual adjustment. The adjustment is
 * then zeroed, since it is now part of the interval. convertEntryIntoSingleInterval does this in
 * place, and the two list methods apply it to each element. getSingleInterval does the same on a
 * deep copy and returns only the resulting interval string. Gaps between the original intervals
 * are not kept.
 */
package com.telvofen.time.synchronization;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.utils.DeepCopyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class EntryConverter {

    /**
     * The returned list holds the same entry objects as the input, each modified in place. The
     * cast holds because the converter returns its own argument.
     */
    public static List<Entry> convertEntriesIntoSingleInterval(List<Entry> entries) {
        List<Entry> updatedEntries = new ArrayList<>();
        for (Entry entry : entries) {
            updatedEntries.add((Entry) convertEntryIntoSingleInterval(entry));
        }
        return updatedEntries;
    }

    public static List<EntryTemplate> convertEntryTemplatesIntoSingleInterval(List<EntryTemplate> entries) {
        List<EntryTemplate> updatedEntries = new ArrayList<>();
        for (EntryTemplate entry : entries) {
            updatedEntries.add((EntryTemplate) convertEntryIntoSingleInterval(entry));
        }
        return updatedEntries;
    }

    /**
     * The caller's entry is left untouched. Returns an empty builder when the entry has no
     * intervals or when copying or conversion throws.
     */
    public static StringBuilder getSingleInterval(GenericEntry entry) {
        try {
            GenericEntry clonedEntry = (GenericEntry)DeepCopyUtils.copy(entry);
            List<Interval> intervals = clonedEntry.getIntervals();
            if (intervals != null) {
                Interval singleInterval = new Interval(findStartOfFirstInterval(intervals));
                long duration = 0;
                // Open intervals add nothing to the total.
                for (Interval interval : intervals) {
                    if (!interval.isOpened()) {
                        duration += interval.getStopTime().getMillis() - interval.getStartTime().getMillis();
                    }
                }
                // The manual adjustment is counted in seconds and converted to milliseconds here.
                duration += clonedEntry.getManualAdjustment() * DateTimeConstants.MILLIS_PER_SECOND;
                // a duration of exactly one day is shortened by one second
                duration = (duration == DateTimeConstants.MILLIS_PER_DAY) ? duration - DateTimeConstants.MILLIS_PER_SECOND : duration;
                singleInterval.setStopTime(singleInterval.getStartTime().plus(duration));
                clonedEntry.setManualAdjustment(0);
                clonedEntry.setIntervals(new ArrayList<>(Arrays.asList(singleInterval)));
                return clonedEntry.getIntervalsString(true);
            }
            return new StringBuilder();
        } catch (Exception e) {
            return new StringBuilder();
        }
    }

    /**
     * Example: intervals 09:00–10:00 and 13:00–13:30 with a manual adjustment of 600 seconds give
     * 3,600,000 + 1,800,000 + 600,000 = 6,000,000 ms. The single interval therefore runs
     * 09:00–10:40, and the adjustment becomes 0. A null interval list leaves the entry unchanged.
     * Any exception is swallowed, and the entry is returned as it stands at that point.
     */
    public static GenericEntry convertEntryIntoSingleInterval(GenericEntry entry) {
        try {
            List<Interval> intervals = entry.getIntervals();
            if (intervals != null) {
                Interval singleInterval = new Interval(findStartOfFirstInterval(intervals));
                long duration = 0;
                for (Interval interval : intervals) {
                    if (!interval.isOpened()) {
                        duration += interval.getStopTime().getMillis() - interval.getStartTime().getMillis();
                    }
                }
                duration += entry.getManualAdjustment() * DateTimeConstants.MILLIS_PER_SECOND;
                // a duration of exactly one day is shortened by one second
                duration = (duration == DateTimeConstants.MILLIS_PER_DAY) ? duration - DateTimeConstants.MILLIS_PER_SECOND : duration;
                singleInterval.setStopTime(singleInterval.getStartTime().plus(duration));
                entry.setManualAdjustment(0);
                entry.setIntervals(new ArrayList<>(Arrays.asList(singleInterval)));
            }
        } catch (Exception e) {}

        return entry;
    }

    /**
     * Returns null for an empty list. On a tie the first interval found is kept, because only a
     * strictly earlier start replaces the current minimum.
     */
    public static DateTime findStartOfFirstInterval(List<Interval> intervals) {
        DateTime minStartTime = null;
        for (Interval interval : intervals) {
            if (minStartTime == null || minStartTime.isAfter(interval.getStartTime())) {
                minStartTime = interval.getStartTime();
            }
        }
        return minStartTime;
    }
}
