/*
 * Sums worked seconds over time intervals, computes when an opened interval reaches a target
 * total, and converts interval lists between time zones. The private summing method does the
 * measuring. The public overloads supply the current time and rounding choice, and
 * calculateStopStamp feeds it the closed intervals. IntervalsDataHolder bundles intervals, the
 * opened one and a manual adjustment, and round-trips them through JSON.
 */
package com.telvofen.time.core.utils;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.settings.SettingsService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntervalsUtils {
    private static final Logger LOG;
    public static final int CLOSED_INTERVAL_LENGTH = 12;

    /**
     * Adds each interval's length in milliseconds, then converts the sum to seconds. A closed
     * interval uses its stored start and stop. An opened one runs from its start to the given
     * time, with extra handling when it spans midnight. Seconds rounding applies to closed
     * intervals whenever intervalWithoutSeconds is set, but to opened ones only if
     * roundOpenedInterval is also true.
     */
    private static long getTotalTimeForEntryIntervals(DateTime time, Collection<Interval> intervals, boolean roundOpenedInterval, boolean allowOvernight) {
        // The settings are read once per call, so every interval in the collection is measured
        // under the same rules.
        boolean intervalWithoutSeconds = SettingsService.intervalWithoutSeconds();
        boolean workOvernightAllowed = SettingsService.workOvernightAllowed();
        long totalTimeForIntervals = 0L;

        for (Interval interval : intervals) {
            DateTime intervalStartDate;
            DateTime intervalEndDate;
            if (!interval.isOpened()) {
                intervalStartDate = interval.getStartTime();
                if (intervalWithoutSeconds) {
                    intervalStartDate = RoundingUtils.roundSecondsForDateTime(intervalStartDate);
                }

                intervalEndDate = interval.getStopTime();
                if (intervalWithoutSeconds) {
                    intervalEndDate = RoundingUtils.roundSecondsForDateTime(intervalEndDate);
                }
            } else {
                if (intervalWithoutSeconds && roundOpenedInterval) {
                    intervalStartDate = RoundingUtils.roundSecondsForDateTime(interval.getStartTime());
                } else {
                    intervalStartDate = interval.getStartTime();
                }
                LocalDate startDate = interval.getStartTime().toLocalDate();
                // When overnight work is disallowed both by the setting and by the caller, an
                // opened interval is capped at the end of its start day. Example: a start at 22:00
                // on the 10th and a time of 02:00 on the 11th give an end of 23:59:59 on the 10th,
                // so 1h59m59s counts.
                if (!workOvernightAllowed && !allowOvernight) {
                    if (startDate.isEqual(time.withZone(intervalStartDate.getZone()).toLocalDate())) {
                        // The interval has not crossed midnight yet.
                        intervalEndDate = time.withZone(intervalStartDate.getZone());
                        if (allowOvernight && intervalEndDate.isBefore(intervalStartDate)) {
                            // If the current time is before the start time, assume the interval crossed midnight.
                            intervalEndDate = intervalEndDate.plusDays(1);
                        }
                    } else {
                        // The interval crossed midnight.
                        intervalEndDate = startDate.toDateTime(new LocalTime(23, 59, 59, 0));
                    }
                } else if (interval.getStartTime().toLocalTime().isAfter(time.withZone(interval.getStartTime().getZone()).toLocalTime())) {
                    // Overnight is permitted and the start's time of day is later than the given
                    // time's, so the end is placed on the day after the start date. Example: a
                    // start at 22:00 and a time of 01:30 give 01:30 the next day, 3.5 hours.
                    intervalEndDate = startDate.toDateTime(time.toLocalTime()).plusDays(1);
                } else {
                    intervalEndDate = startDate.toDateTime(time.toLocalTime());
                }

                if (intervalWithoutSeconds && roundOpenedInterval) {
                    intervalEndDate = RoundingUtils.roundSecondsForDateTime(intervalEndDate);
                }
            }

            long endMillis;
            long startMillis;
            // Times are used as they stand unless overnight is permitted and the end falls before
            // the start.
            if (!workOvernightAllowed && !allowOvernight || !intervalEndDate.isBefore(intervalStartDate)) {
                endMillis = intervalEndDate.getMillis();
                startMillis = intervalStartDate.getMillis();
            } else {
                // The end is moved to the start's day of month plus one day, keeping its clock
                // time. Example: a closed interval from 22:00 to 06:00, both stored on the 10th,
                // becomes 22:00 on the 10th to 06:00 on the 11th, 8 hours.
                endMillis = intervalEndDate.withDayOfMonth(intervalStartDate.getDayOfMonth()).plusDays(1).getMillis();
                startMillis = intervalStartDate.getMillis();
            }
            totalTimeForIntervals += endMillis - startMillis;
        }

        // Integer division drops partial seconds: 90,500 ms totals 90.
        return totalTimeForIntervals / 1000L;
    }

    public static long getTotalTimeForEntryIntervals(Collection<Interval> intervals, boolean allowOvernight) {
        return getTotalTimeForEntryIntervals(DateTime.now(), intervals, true, allowOvernight);
    }

    public static long getTotalTimeForEntryIntervals(Collection<Interval> intervals, boolean roundOpenedInterval, boolean allowOvernight) {
        return getTotalTimeForEntryIntervals(DateTime.now(), intervals, roundOpenedInterval, allowOvernight);
    }

    public static long getTotalTimeForEntryIntervals(DateTime time, Collection<Interval> intervals, boolean allowOvernight) {
        return getTotalTimeForEntryIntervals(time, intervals, true, allowOvernight);
    }

    /**
     * Subtracts the manual adjustment and the closed intervals' seconds from totalSeconds, then
     * adds the remainder to the opened interval's start. Example: a target of 3600, an adjustment
     * of 600 and 1800 closed seconds leave 1200, so a start at 09:00 gives 09:20. An opened
     * interval is required; a null from getOpenedInterval throws NullPointerException.
     */
    public static DateTime calculateStopStamp(Entry entry, int totalSeconds, boolean allowOvernight) {
        List entryIntervals = entry.getIntervals();
        ArrayList closedIntervals = new ArrayList(entryIntervals);
        Interval openedInterval = entry.getOpenedInterval();
        // The copy keeps the entry's own list unchanged. List.remove(Object) drops the first
        // element equal to the opened interval, so only closed intervals are summed.
        closedIntervals.remove(openedInterval);
        long usedSeconds = entry.getManualAdjustment() + getTotalTimeForEntryIntervals(closedIntervals, allowOvernight);
        // If more time is already used than the target, this is negative and the stop stamp comes
        // before the opened interval's start.
        int remainingSeconds = (int) (totalSeconds - usedSeconds);
        return openedInterval.getStartTime().plusSeconds(remainingSeconds);
    }

    public static List<Interval> toUTCIntervals(List<Interval> intervals) {
        return toTimezoneIntervals(intervals, DateTimeZone.UTC);
    }

    public static List<Interval> toLocalIntervals(List<Interval> intervals) {
        // Takes the default zone's offset at this moment as a fixed offset, so all intervals get
        // the same offset even across a daylight-saving change.
        return toTimezoneIntervals(intervals, DateTimeZone.forOffsetMillis(DateTimeZone.getDefault().getOffset(Instant.now().getMillis())));
    }

    /**
     * Returns a new list of convertToTimezone results in the same order; a null input yields an
     * empty list rather than null.
     */
    public static List<Interval> toTimezoneIntervals(List<Interval> intervals, DateTimeZone zone) {
        if (intervals == null) {
            return new ArrayList();
        } else {
            ArrayList toIntervals = new ArrayList(intervals.size());
            Iterator<Interval> iterator = intervals.iterator();

            while (iterator.hasNext()) {
                Interval interval = iterator.next();
                toIntervals.add(interval.convertToTimezone(zone));
            }

            return toIntervals;
        }
    }

    static {
        LOG = Logger.getLogger(IntervalsUtils.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    }

    /**
     * Serializable bundle of intervals, the opened interval and a manual adjustment; toUtcFormat
     * and fromUtcString convert it to and from a JSON string.
     */
    public static class IntervalsDataHolder implements Serializable {
        private List<Interval> intervals;
        private Interval openedInterval;
        private long manualAdjustment;

        public IntervalsDataHolder() {
        }

        public long getManualAdjustment() {
            return this.manualAdjustment;
        }

        public void setManualAdjustment(long manualAdjustment) {
            this.manualAdjustment = manualAdjustment;
        }

        public List<Interval> getIntervals() {
            return this.intervals;
        }

        /**
         * Caches the first opened interval found in the list; a null list throws from iterator().
         */
        public void setIntervals(List<Interval> intervals) {
            this.intervals = intervals;
            Iterator<Interval> iterator = intervals.iterator();

            while (iterator.hasNext()) {
                Interval interval = iterator.next();
                if (interval.isOpened()) {
                    this.openedInterval = interval;
                    break;
                }
            }

        }

        /**
         * When nothing is cached, scans every interval and keeps the last opened one, whereas
         * setIntervals keeps the first.
         */
        public Interval getOpenedInterval() {
            if (this.openedInterval == null) {
                Iterator<Interval> iterator = this.intervals.iterator();

                while (iterator.hasNext()) {
                    Interval interval = iterator.next();
                    if (interval.isOpened()) {
                        this.openedInterval = interval;
                    }
                }
            }

            return this.openedInterval;
        }

        public void setOpenedInterval(Interval openedInterval) {
            this.openedInterval = openedInterval;
        }

        public List<Interval> toUTCIntervals() {
            return IntervalsUtils.toUTCIntervals(this.intervals);
        }

        public List<Interval> toLocalIntervals() {
            return IntervalsUtils.toLocalIntervals(this.intervals);
        }

        public List<Interval> toTimezonesIntervals(DateTimeZone zone) {
            return IntervalsUtils.toTimezoneIntervals(this.intervals, zone);
        }

        /**
         * Writes manualtime and an intervals array of start/stop objects. Stop is omitted for an
         * opened interval, which is how fromUtcString recognises it. Any exception yields an empty
         * string.
         */
        public String toUtcFormat() {
            try {
                JSONObject json = new JSONObject();
                json.put("manualtime", this.manualAdjustment);
                JSONArray intervalsJson = new JSONArray();
                Iterator<Interval> iterator = this.intervals.iterator();

                while (iterator.hasNext()) {
                    Interval interval = iterator.next();
                    JSONObject intervalJson = new JSONObject();
                    intervalJson.put("start", DateUtils.formatUtcDateToJson(interval.getStartTime()));
                    if (!interval.isOpened()) {
                        intervalJson.put("stop", DateUtils.formatUtcDateToJson(interval.getStopTime()));
                    }

                    intervalsJson.put(intervalJson);
                }

                json.put("intervals", intervalsJson);
                return json.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Parses the toUtcFormat layout, reading dates in UTC. Each interval without "stop"
         * becomes opened and is cached, so the last such one wins. Exceptions are caught and the
         * holder is still returned; intervals is assigned only after the whole array is read, so
         * on failure it stays null.
         */
        public static IntervalsUtils.IntervalsDataHolder fromUtcString(String utcString) {
            IntervalsUtils.IntervalsDataHolder holder = new IntervalsUtils.IntervalsDataHolder();

            try {
                JSONObject json = new JSONObject(utcString);
                holder.manualAdjustment = json.getInt("manualtime");
                ArrayList parsedIntervals = new ArrayList();
                JSONArray intervalsJson = json.getJSONArray("intervals");

                for (int i = 0; i < intervalsJson.length(); ++i) {
                    JSONObject intervalJson = intervalsJson.getJSONObject(i);
                    DateTime startDate = DateUtils.getUtcDate(intervalJson.getString("start"), DateTimeZone.UTC);
                    Interval interval;
                    if (intervalJson.has("stop")) {
                        DateTime stopDate = DateUtils.getUtcDate(intervalJson.getString("stop"), DateTimeZone.UTC);
                        interval = new Interval(startDate, stopDate);
                        parsedIntervals.add(interval);
                    } else {
                        interval = new Interval(startDate);
                        parsedIntervals.add(interval);
                        holder.openedInterval = interval;
                    }
                }

                holder.intervals = parsedIntervals;
            } catch (Exception e) {
            }

            return holder;
        }
    }
}
