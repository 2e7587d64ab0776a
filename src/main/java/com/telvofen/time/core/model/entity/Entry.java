/*
 * Maps one time entry to the Entry table through ORMLite, adding approval, closing, conversion and
 * release flags, their dates and a work date to the fields inherited from GenericEntry. A running
 * timer is an interval whose isOpened() is true: startTimer appends one and stopOpenedInterval
 * closes it. Both of these, like setIntervals, keep the openedInterval cache in step with the
 * list. Interval text is parsed and formatted relative to the work date and the timezone offset,
 * and changing the work date shifts the UTC intervals by the same number of days. A second timer
 * can only start once the first has been stopped.
 */
package com.telvofen.time.core.model.entity;

import com.telvofen.time.core.utils.DatePersister;
import com.telvofen.time.core.utils.DateTimePersister;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

@DatabaseTable(tableName = DatabaseConstants.TABLE_ENTRY)
public class Entry extends GenericEntry {
    private static final long serialVersionUID = 4907082005983717814L;

    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_CAPTURE_EVENT_TYPE_ID)
    protected int captureEventTypeId;

    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_APPROVED, dataType = DataType.BOOLEAN)
    protected boolean isApproved;

    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_CLOSED, dataType = DataType.BOOLEAN)
    protected boolean isClosed;

    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_CONVERTED, dataType = DataType.BOOLEAN)
    protected boolean isConverted;

    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_CREATED_IN_TIMESAVER, dataType = DataType.BOOLEAN)
    protected boolean isCreatedInTimesaver;

    /**
     * The only flag declared not null, so ORMLite creates this column with a NOT NULL constraint.
     */
    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_RELEASED, canBeNull = false, dataType = DataType.BOOLEAN)
    protected boolean isReleased;

    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_CONVERT_DATE, persisterClass = DateTimePersister.class)
    protected DateTime convertDate;

    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_RELEASED_DATE, persisterClass = DateTimePersister.class)
    protected DateTime releasedDate;

    /**
     * Stored as a date only, through DatePersister. Parsing and formatting of the interval string
     * use it as the base day.
     */
    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_WORK_DATE, persisterClass = DatePersister.class)
    protected LocalDate workDate;

    /**
     * Cache of the running interval. It is not a database field, so after a load it stays null
     * until getOpenedInterval or setIntervals finds the open interval.
     */
    private Interval openedInterval;

    /**
     * ORMLite builds rows through this no-argument constructor and then sets the column values, so
     * these defaults survive only for columns it does not set.
     */
    public Entry() {
        super();
        // Placeholder dates in the default time zone, used until a release or conversion date is
        // set.
        releasedDate = new DateTime(1900, 1, 1, 0, 0);
        convertDate = new DateTime(1900, 1, 1, 0, 0);
        this.entryDate = DateTime.now();
        this.modifyDate = DateTime.now();
    }

    /**
     * Returns the first opened interval and caches it. When none is open, it returns the cached
     * field unchanged; setIntervals and stopOpenedInterval reset that field to null.
     */
    public Interval getOpenedInterval() {
        for (Interval interval : getIntervals()) {
            if (interval.isOpened()) {
                openedInterval = interval;
                break;
            }
        }
        return openedInterval;
    }

    public void startTimer(DateTime time) {
        // Only one timer may run per entry. This check scans the intervals, so an entry loaded
        // from storage is checked as well.
        if (getOpenedInterval() != null) {
            throw new IllegalStateException("Another timer is already started. " +
                    "Please close that one before starting new");
        }
        Interval i = new Interval(time);
        // The new interval is added to a copy of the list and stored through setIntervals. That
        // runs the parent's setter and rescans the list for the open interval.
        List<Interval> intervals = new ArrayList<Interval>(getIntervals());
        intervals.add(i);
        setIntervals(intervals);
        openedInterval = i;
    }

    /**
     * Closes the first opened interval at time and returns it. It throws IllegalStateException
     * when none is open, so a call must follow startTimer.
     */
    public Interval stopOpenedInterval(DateTime time) {
        // A missing offset is filled with the current one before closing, because
        // getIntervalsString converts through DateUtils.fromOffset(getTimezone()).
        if (getTimezone() == null) {
            setTimezone(DateUtils.getCurrentTimezoneOffset());
        }
        List<Interval> intervals = getIntervals();
        for (Interval oi : intervals) {
            if (oi.isOpened()) {
                oi.setStopTime(time);
                openedInterval = null;
                // The same list is passed back so the parent stores the new stop time and the
                // cache is rescanned.
                setIntervals(intervals);
                return oi;
            }
        }
        throw new IllegalStateException("You can stop a started timer only!");
    }

    public Interval stopTimer(DateTime time) {
        return stopOpenedInterval(time);
    }

    @Override
    public IntervalsUtils.IntervalsDataHolder parseIntervalsString() {
        // Without an offset, the JVM default zone is used. The work date supplies the day for the
        // times in the string.
        DateTimeZone dtz = (getTimezone() == null) ? DateTimeZone.getDefault() : DateUtils.fromOffset(getTimezone());
        IntervalsUtils.IntervalsDataHolder holder = GenericEntry
                .getIntervalsDataFromString(intervalsString.toString(), workDate, dtz);
        return holder;
    }

    @Override
    public StringBuilder getIntervalsString(boolean full_format) {
        // Converts the stored UTC intervals into the zone of the entry's offset and formats them
        // with the manual adjustment and the work date. The result is also cached in
        // intervalsString.
        IntervalsUtils.IntervalsDataHolder utcHolder = getUtcIntervalsHolder();
        List<Interval> localIntervals = utcHolder.toTimezonesIntervals(DateUtils.fromOffset(getTimezone()));
        String str = GenericEntry.getStringFromIntervalsList(
                utcHolder.getManualAdjustment()
                , localIntervals
                , getWorkDate()
                , full_format);
        intervalsString = new StringBuilder(str);
        return intervalsString;
    }

    @Override
    public void setIntervals(List<Interval> intervals) {
        super.setIntervals(intervals);
        openedInterval = null;
        if (intervals != null) {
            for (Interval ii : intervals) {
                if (ii.isOpened()) {
                    openedInterval = ii;
                    break;
                }
            }
        }
        // The inherited mIntervalsParsed flag is set after every replacement of the list,
        // including a null one.
        mIntervalsParsed = true;
    }

    public boolean isCreatedInTimesaver() {
        return isCreatedInTimesaver;
    }

    public void setCreatedInTimesaver(boolean isCreatedInTimesaver) {
        this.isCreatedInTimesaver = isCreatedInTimesaver;
    }


    public LocalDate getWorkDate() {
        return this.workDate;
    }

    /**
     * When a work date was already set, every UTC interval moves by the day difference. Going from
     * the 10th to the 12th gives 2 days, so 09:00-10:30 on the 10th becomes 09:00-10:30 on the
     * 12th. An open interval has no stop time, so only its start moves, and the first assignment
     * shifts nothing.
     */
    public void setWorkDate(LocalDate workDate) {
        if (this.workDate != null) {
            Days days = Days.daysBetween(this.workDate, workDate);
            IntervalsUtils.IntervalsDataHolder holder = getUtcIntervalsHolder();
            if (holder != null) {
                List<Interval> intervals = holder.getIntervals();
                for (Interval ival : intervals) {
                    ival.setStartTime(ival.getStartTime().plusDays(days.getDays()));
                    if (ival.getStopTime() != null) {
                        ival.setStopTime(ival.getStopTime().plusDays(days.getDays()));
                    }
                }
            }
        }
        this.workDate = workDate;
    }

    public boolean isReleased() {
        return isReleased;
    }

    public void setReleased(boolean isReleased) {
        this.isReleased = isReleased;
    }

    public boolean isConverted() {
        return isConverted;
    }

    public void setConverted(boolean isConverted) {
        this.isConverted = isConverted;
    }

    public boolean isApproved() {
        return isApproved;
    }

    public void setApproved(boolean isApproved) {
        this.isApproved = isApproved;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }

    public DateTime getReleasedDate() {
        return releasedDate;
    }

    public void setReleasedDate(DateTime releasedDate) {
        if (releasedDate != null) {
            this.releasedDate = releasedDate;
        } else {
            // A null date is stored as the epoch instant, not as the 1900 placeholder the
            // constructor uses.
            this.releasedDate = new DateTime(0L);
        }
    }

    public DateTime getConvertDate() {
        return convertDate;
    }

    public void setConvertDate(DateTime convertDate) {
        this.convertDate = convertDate;
    }

    /**
     * Determine whether id string is a valid id string
     */
    public static boolean isValidId(String amptimerId) {
        // Null gives false. A string that UUID.fromString rejects raises IllegalArgumentException,
        // which also gives false.
        if (amptimerId != null) {
            try {
                UUID.fromString(amptimerId);
                return true;
            } catch (IllegalArgumentException exception) {
                return false;
            }
        }
        return false;
    }

    public int getCaptureEventTypeId() {
        return captureEventTypeId;
    }

    public void setCaptureEventTypeId(int captureEventTypeId) {
        this.captureEventTypeId = captureEventTypeId;
    }

    @Override
    public boolean isCorrection() {
        // Once true, the flag stays set. While it is false it is recomputed from amount, so an
        // amount of -0.5 marks a correction, and a later positive amount does not clear it.
        if (!mIsCorrection) {
            mIsCorrection = (amount < 0);
        }
        return mIsCorrection;
    }
}
