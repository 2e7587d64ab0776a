/*
 * Holds the shared persisted state of a time entry: billing, status, version and audit fields,
 * user field values kept as a JSON string, and the entry's work intervals. Intervals exist in two
 * forms. One is a compact string of six-character time fields, parsed by the subclass's
 * parseIntervalsString. The other is a UTC IntervalsDataHolder stored in its own column.
 * getIntervals prefers the UTC holder when a timezone is known and otherwise parses the string.
 * The manual adjustment travels with the holder, and the static helpers convert between the string
 * form and interval lists.
 */
package com.telvofen.time.core.model.entity;

import android.text.TextUtils;

import com.telvofen.time.core.utils.DateTimePersister;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.DeepCopyUtils;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.IntervalsUtils.IntervalsDataHolder;
import com.telvofen.time.core.utils.MappingUtils;
import com.telvofen.time.core.utils.StringBuilderPersister;
import com.telvofen.time.core.utils.persister.IntervalsHolderPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public abstract class GenericEntry extends AbstractEntry implements Cloneable {

    @SuppressWarnings("PMD")
	private static final long serialVersionUID = -5974196228125787613L;
    private static final Logger LOG = Logger.getLogger(GenericEntry.class);

    @DatabaseField(columnName = "billable", foreign = true, foreignAutoRefresh = true)
    protected Billable billable;

    /**
     * UTC offset of the entry, turned into a zone by DateUtils.fromOffset; while it is null,
     * getIntervals ignores the UTC holder and parses the intervals string instead.
     */
    @DatabaseField(columnName = "utcoffset")
    private Integer timezone;

    /**
     * UTC form of the intervals plus the manual adjustment. When null, it is built lazily by
     * getUtcIntervalsHolder, setIntervals or setManualAdjustment. With useGetSet, ORMLite reads
     * and writes it through the getter and setter, so a save fills it from the string if it is
     * still null.
     */
    @DatabaseField(columnName = "utcintervals", persisterClass = IntervalsHolderPersister.class, useGetSet = true)
    private IntervalsDataHolder utcIntervalsHolder;

    /**
     * Optionally a six-character marker followed by a six-digit manual adjustment, then
     * six-character start and stop times in pairs, with an open interval's lone start placed last.
     */
    @DatabaseField(columnName = "intervals", persisterClass = StringBuilderPersister.class, useGetSet = true)
    protected StringBuilder intervalsString = new StringBuilder();

    @DatabaseField(columnName = "amount", dataType = DataType.LONG)
    protected long amount;

    @DatabaseField(columnName = "ebillingstatus", dataType = DataType.LONG_STRING)
    protected String eBillingStatus;

    @DatabaseField(columnName = "application", dataType = DataType.STRING)
    protected String application;

    @DatabaseField(columnName = "originapplication", dataType = DataType.STRING)
    protected String originalApplication;

    @DatabaseField(columnName = "entrydate", persisterClass = DateTimePersister.class)
    protected DateTime entryDate;

    @DatabaseField(columnName = "modifydate", persisterClass = DateTimePersister.class)
    protected DateTime modifyDate;

    @DatabaseField(columnName = "status", dataType = DataType.STRING)
    protected String status;

    @DatabaseField(columnName = "billing", dataType = DataType.BOOLEAN)
    protected boolean isBilling;

    /**
     * Cached copy of the adjustment; getManualAdjustment refreshes it from the holder or the
     * parsed string, and setManualAdjustment pushes it into the holder.
     */
    @DatabaseField(columnName = "manual_adjustment", dataType = DataType.LONG)
    private long manualAdjustment = 0;

    @DatabaseField(columnName = "timecardid", dataType = DataType.STRING)
    protected String timeCardId;

    @DatabaseField(canBeNull = false, columnName = "isExpense", dataType = DataType.BOOLEAN)
    protected boolean isExpense;

    @DatabaseField(columnName = "releasable", dataType = DataType.BOOLEAN)
    protected boolean isReleasable;

    @DatabaseField(columnName = "version", dataType = DataType.STRING)
    protected String version;

    @DatabaseField(columnName = "conflicted", dataType = DataType.BOOLEAN)
    protected boolean isConflicted;

    @DatabaseField(columnName = "comment", dataType = DataType.STRING)
    public String comment;

    @DatabaseField(canBeNull = false, columnName = "iswalled", dataType = DataType.BOOLEAN)
    protected boolean isWalled = false;

    @DatabaseField(canBeNull = false, columnName = "walledupdaterequired", dataType = DataType.BOOLEAN)
    protected boolean walledUpdateRequired = false;

    @DatabaseField(columnName = "lastmodifiedby", foreign = true, foreignAutoRefresh = false)
    protected Operator lastModifiedBy;

    /**
     * Reset to false whenever setIntervalsString replaces the string; this field and mIsCorrection
     * carry no DatabaseField, so neither is a column.
     */
    protected boolean mIntervalsParsed = false;
    protected boolean mIsCorrection;
    /**
     * Keys are "u" followed by the user field code, and the LinkedHashMap keeps insertion order.
     */
    private Map<String,Object> userFieldHolderValues = new LinkedHashMap<String, Object>();

    public GenericEntry() {
        super();
        // Every new entry starts with a random UUID as its id.
        this.id = UUID.randomUUID().toString();
    }

    /**
     * @return the timezone
     */
    public Integer getTimezone() {
        return this.timezone;
    }

    /**
     * @param timezone the timezone to set
     */
    public void setTimezone(Integer timezone) {
        // Assigns only while no timezone is set, so later calls are ignored; updateTimezone is the
        // way to change an existing value.
        if (this.timezone == null) {
            this.timezone = timezone;
        }
    }

    public void updateTimezone(Integer timezone) {
        this.timezone = timezone;
    }

    /**
     * @return the eBillingStatus
     */
    public String getEBillingStatus() {
        return eBillingStatus;
    }

    /**
     * @param eBillingStatus the eBillingStatus to set
     */
    public void setEBillingStatus(String eBillingStatus) {
        this.eBillingStatus = eBillingStatus;
    }

    /**
     * @return the billable
     */
    public Billable getBillable() {
        return billable;
    }

    /**
     * @param billable the billable to set
     */
    public void setBillable(Billable billable) {
        this.billable = billable;
    }

    protected abstract IntervalsDataHolder parseIntervalsString();

    /**
     * Parses the intervals string when there is no timezone, no holder or an empty UTC form, or
     * when the entry is an EntryTemplate. Otherwise it shifts the UTC intervals into the entry's
     * offset zone. Either way the caller gets a read-only list, so changes must go through
     * setIntervals.
     */
    public List<Interval> getIntervals() {
        List<Interval> result;

        if (this.timezone == null || utcIntervalsHolder == null || TextUtils.isEmpty(utcIntervalsHolder.toUtcFormat()) || this instanceof EntryTemplate) {
            result = parseIntervalsString().getIntervals();
        } else {
            result = IntervalsUtils.toTimezoneIntervals(utcIntervalsHolder.getIntervals(), DateUtils.fromOffset(this.getTimezone()));
        }


        return Collections.unmodifiableList(result);
    }

    /**
     * Converts the zone-aware intervals from getIntervals with IntervalsUtils.toLocalIntervals.
     */
    public List<Interval> getLocalIntervals() {
        return IntervalsUtils.toLocalIntervals(getIntervals());
    }
    /**
     * Interprets the given intervals in the entry's offset zone, then stores them through
     * setIntervals, which converts them to UTC.
     */
    public void setLocalIntervals(List<Interval> intervals) {
        setIntervals(IntervalsUtils.toTimezoneIntervals(intervals, DateUtils.fromOffset(this.getTimezone())));
    }

    /**
     * Creates the holder on first use, seeding it with the cached manualAdjustment so an
     * adjustment set earlier is kept, then replaces its intervals with their UTC conversion. The
     * intervals string itself is not updated here.
     */
    public void setIntervals(List<Interval> intervals) {
        if (utcIntervalsHolder == null) {
            utcIntervalsHolder = new IntervalsDataHolder();
            utcIntervalsHolder.setManualAdjustment(manualAdjustment);
        }
        
        List<Interval> utcIntervals = IntervalsUtils.toUTCIntervals(intervals);
        utcIntervalsHolder.setIntervals(utcIntervals);
    }

    /**
     * On first access it builds the holder by parsing the intervals string and converting its
     * intervals to UTC, so later reads and ORMLite saves see the same object.
     */
    public IntervalsDataHolder getUtcIntervalsHolder() {
        if (utcIntervalsHolder == null) {
            utcIntervalsHolder = parseIntervalsString();
            utcIntervalsHolder.setIntervals(utcIntervalsHolder.toUTCIntervals());
        }

        return utcIntervalsHolder;
    }

    public void setUtcIntervalsHolder(IntervalsDataHolder intervalsHolder) {
        this.utcIntervalsHolder = intervalsHolder;
    }
    
    /**
     * Overload that parses a UTC-formatted string with IntervalsDataHolder.fromUtcString.
     */
    public void setUtcIntervalsHolder(String utcIntervals) {
        this.utcIntervalsHolder = IntervalsDataHolder.fromUtcString(utcIntervals);
    }

    /**
     * @return the amount
     */
    public long getAmount() {
        return amount;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * @return the lastModifiedBy
     */
    public Operator getLastModifiedBy() {
        return lastModifiedBy;
    }

    /**
     * @param last the lastModifiedBy to set
     */
    public void setLastModifiedBy(Operator last) {
        this.lastModifiedBy = last;
    }

    /**
     * Rebuilds the JSON from the current map on every call, so edits made through the user field
     * methods reach the persisted string.
     */
    @Override
    public String getUserFieldHoldersString() {
        userFieldHoldersString =  MappingUtils.userFieldsValueHoldersToJson(userFieldHolderValues);
        return userFieldHoldersString;
    }

    @Override
    public void setUserFieldHoldersString(String userFieldValueHolderStringJson) {
        // Replaces the whole map with the parsed JSON, which drops any values added earlier.
        userFieldHolderValues = MappingUtils.userFieldValueHoldersToMap(userFieldValueHolderStringJson);
        this.userFieldHoldersString = userFieldValueHolderStringJson;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the application
     */
    public String getApplication() {
        return application;
    }

    /**
     * @param application the application to set
     */
    public void setApplication(String application) {
        this.application = application;
    }

    /**
     * @return the isBilling
     */
    public boolean isBilling() {
        return isBilling;
    }

    /**
     * @param isBilling the isBilling to set
     */
    public void setBilling(boolean isBilling) {
        this.isBilling = isBilling;
    }

    /**
     * @return the isReleasable
     */
    public boolean isReleasable() {
        return isReleasable;
    }

    /**
     * @param isReleasable the isReleasable to set
     */
    public void setReleasable(boolean isReleasable) {
        this.isReleasable = isReleasable;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the isConflicted
     */
    public boolean isConflicted() {
        return isConflicted;
    }

    /**
     * @param isConflicted the isConflicted to set
     */
    public void setConflicted(boolean isConflicted) {
        this.isConflicted = isConflicted;
    }

    /**
     * @return the originalApplication
     */
    public String getOriginalApplication() {
        return originalApplication;
    }

    /**
     * @param originalApplication the originalApplication to set
     */
    public void setOriginalApplication(String originalApplication) {
        this.originalApplication = originalApplication;
    }

    /**
     * @return the isExpense
     */
    public boolean isExpense() {
        return isExpense;
    }

    /**
     * @param isExpense the isExpense to set
     */
    public void setExpense(boolean isExpense) {
        this.isExpense = isExpense;
    }

    /**
     * @return the entryDate
     */
    public DateTime getEntryDate() {
        return entryDate;
    }

    /**
     * @param entryDate the entryDate to set
     */
    public void setEntryDate(DateTime entryDate) {
        this.entryDate = entryDate;
    }

    /**
     * @return the modifyDate
     */
    public DateTime getModifyDate() {
        return modifyDate;
    }

    /**
     * @param modifyDate the modifyDate to set
     */
    public void setModifyDate(DateTime modifyDate) {
        // A null value is ignored rather than clearing the date; other values are passed through
        // DateUtils.cutMilliseconds before being stored.
        if (modifyDate != null) {
            this.modifyDate = DateUtils.cutMilliseconds(modifyDate);
        }
    }

    public boolean isWalled() {
        return isWalled;
    }
    
    /**
     * 
     * @param isWalled an iswalled flag
     */
    public void setWalled(boolean isWalled) {
        this.isWalled = isWalled;
    }

    /**
     * @return the walledUpdateRequired
     */
    public boolean isWalledUpdateRequired() {
        return walledUpdateRequired;
    }

    /**
     * @param walledUpdateRequired the walledUpdateRequired to set
     */
    public void setWalledUpdateRequired(boolean walledUpdateRequired) {
        this.walledUpdateRequired = walledUpdateRequired;
    }
    
    /**
     * Reads the adjustment from the UTC holder if one exists; otherwise it parses the intervals
     * string without keeping the parsed holder. Either way the result is cached in the field.
     */
    public long getManualAdjustment() {
        if (utcIntervalsHolder != null) {
            manualAdjustment = utcIntervalsHolder.getManualAdjustment();
        } else {
            IntervalsDataHolder dataHolder = parseIntervalsString();
            manualAdjustment = dataHolder.getManualAdjustment();
        }

        return manualAdjustment;
    }
    
    /**
     * When no holder exists yet, one is built from getIntervals, which at that point parses the
     * intervals string, so the current intervals are carried into the new holder before the
     * adjustment is set on it.
     */
    public void setManualAdjustment(long manualAdjustment) {
        this.manualAdjustment = manualAdjustment;

        if (utcIntervalsHolder == null) {
            List<Interval> currentIntervals = getIntervals();
            utcIntervalsHolder = new IntervalsDataHolder();
            utcIntervalsHolder.setIntervals(currentIntervals);
        }

        utcIntervalsHolder.setManualAdjustment(manualAdjustment);
    }

    // true when the stored string starts with a manual adjustment marker followed by its value
    private boolean intervalsContainManualAdjustment() {
        // A marker and its value take two six-character fields, so a string shorter than 12
        // characters cannot hold one.
        if (intervalsString.length() < 12) {
            return false;
        }
        String prefix = intervalsString.substring(0, 6);
        return prefix.equals(IntervalsFormat.START_MARKER_1) || prefix.equals(IntervalsFormat.START_MARKER_2);
    }
    
    /**
     * A null argument clears the existing builder in place instead of storing null, so
     * intervalsString stays non-null. A non-null builder is kept by reference, not copied. In both
     * cases the parsed flag is reset.
     */
    public void setIntervalsString(StringBuilder intervalsString) {
        if (intervalsString == null) {
            this.intervalsString.setLength(0);
        } else {
            this.intervalsString = intervalsString;
        }

        mIntervalsParsed = false;
    }
    
    public abstract StringBuilder getIntervalsString(boolean withManualAdjustment);
    
    public StringBuilder getIntervalsString() {
        return intervalsString;
    }

    /**
     * Looks up the key "u" plus the code, so code 7 reads "u7"; returns null when no value is
     * stored.
     */
    public Object getUserFieldValue(int userFieldCode) {
        return userFieldHolderValues.get("u" + userFieldCode);
    }

    public void addUserFieldValueHolder(int userFieldCode, String stringValue) {
        userFieldHolderValues.put("u" + userFieldCode, stringValue);
    }

    public void removeUserFieldValueHolder(final int userFieldCode) {
        userFieldHolderValues.remove("u" + userFieldCode);
    }

    /**
     * Also drops the cached JSON, so the next getUserFieldHoldersString rebuilds it from the empty
     * map.
     */
    public void clearUserFieldValueHolder() {
        userFieldHolderValues.clear();
        userFieldHoldersString = null;
    }

    /**
     * Removes codes beginFrom through 20 inclusive; for example, beginFrom 18 removes u18, u19 and
     * u20, and a beginFrom above 20 removes nothing.
     */
    public void clearUserFieldValueHolder(final int beginFrom) {
        for (int i = beginFrom; i <= 20; i++) {
            userFieldHolderValues.remove("u" + i);
        }
    }

    /**
     * Parses the intervals string into a holder whose list is attached first and filled as parsing
     * proceeds. A null string, or one whose length is not a multiple of six, is logged and yields
     * an empty holder. Reading advances twelve characters at a time. If the string starts with
     * either marker, the first step reads the adjustment from characters 6 to 11. Every other step
     * reads a start time and, if present, a stop time on entryDate in the given zone.
     */
    protected static IntervalsDataHolder getIntervalsDataFromString(final String intervalsString, final LocalDate entryDate, final DateTimeZone dateTimeZone) {
        final IntervalsDataHolder result = new IntervalsDataHolder();
        final List<Interval> intervals = new ArrayList<Interval>();
        result.setIntervals(intervals);

        if (intervalsString == null || intervalsString.length() % IntervalsFormat.STEP != 0) {
            LOG.error("Invalid intervals string arrived: [" + intervalsString + "]");
            return result;
        }

        // Strips leading zeros before parsing; an all-zero value such as 000000 becomes empty and
        // is then treated as 0.
        final String manualAdjustmentRegex = "^0+";
        for (int currentSubstringIndex = 0; currentSubstringIndex < intervalsString.length(); currentSubstringIndex += 2 * IntervalsFormat.STEP) {
            if (currentSubstringIndex == 0 && (intervalsString.startsWith(IntervalsFormat.START_MARKER_1) || intervalsString.startsWith(IntervalsFormat.START_MARKER_2))) {
                // get manual adjustment value
                String manualAdjustmentValue = intervalsString.substring(IntervalsFormat.STEP, 2 * IntervalsFormat.STEP).replaceFirst(manualAdjustmentRegex, "");
                if (manualAdjustmentValue.isEmpty()) {
                    manualAdjustmentValue = "0";
                }

                result.setManualAdjustment(Long.parseLong(manualAdjustmentValue));
            } else {
                Interval interval = null;
                DateTime startTime = entryDate.toDateTime(DateUtils.getTimeFromString(intervalsString.substring(currentSubstringIndex, currentSubstringIndex + IntervalsFormat.STEP)), dateTimeZone);
                // For example, an 18-character string with no marker reads a start and a stop at
                // index 0. At index 12 it finds no stop field, so characters 12 to 17 become the
                // open interval.
                if (currentSubstringIndex + IntervalsFormat.STEP < intervalsString.length()) {
                    DateTime stopTime = entryDate.toDateTime(DateUtils.getTimeFromString(intervalsString.substring(currentSubstringIndex + IntervalsFormat.STEP, currentSubstringIndex + 2 * IntervalsFormat.STEP)), dateTimeZone);
                    interval = new Interval(startTime, stopTime);
                } else {
                    interval = new Interval(startTime);
                    result.setOpenedInterval(interval);
                }

                intervals.add(interval);
            }
        }

        return result;
    }

    protected static String getStringFromIntervalsList(final long manualAdjustment, final List<Interval> intervals, final boolean withManualAdjustment) {
        return getStringFromIntervalsList(manualAdjustment, intervals, null, withManualAdjustment);
    }

    /**
     * Builds the intervals string. With an entryDate and withManualAdjustment false, each closed
     * interval whose start or stop falls off entryDate is removed from the passed list itself, and
     * its length in seconds is added to the adjustment; for example, 23:00 to 01:00 the next day
     * adds 7200. A nonzero adjustment is written as the second marker plus a zero-padded six-digit
     * value, followed by each closed interval's start and stop.
     */
    protected static String getStringFromIntervalsList(long manualAdjustment, List<Interval> intervals, LocalDate entryDate, final boolean withManualAdjustment) {
        final StringBuilder builder = new StringBuilder();

        Interval openInterval = null;

        if (entryDate != null && !withManualAdjustment) {
            Iterator<Interval> iterator = intervals.iterator();
            while (iterator.hasNext()) {
                Interval i = iterator.next();

                if (!i.isOpened() && (!i.getStartTime().toLocalDate().equals(entryDate) || !i.getStopTime().toLocalDate().equals(entryDate))) {
                    manualAdjustment += i.getStopTime().getMillis() / 1000 - i.getStartTime().getMillis() / 1000;
                    iterator.remove();
                }
            }
        }

        if (manualAdjustment != 0) {
            builder.append(IntervalsFormat.START_MARKER_2);
            builder.append(String.format("%06d", manualAdjustment));
        }

        // With no list, the result is just the adjustment part, or an empty string.
        if (intervals == null) {
            return builder.toString();
        }

        for (Interval interval : intervals) {
            // Only the last open interval seen is kept; it is written after all closed ones, so
            // the parser reads it as the trailing lone start.
            if (interval.isOpened()) {
                openInterval = interval;
                continue;
            }

            builder.append(DateUtils.getFormattedStringFromIntervalTime(interval.getStartTime()));
            builder.append(DateUtils.getFormattedStringFromIntervalTime(interval.getStopTime()));
        }

        if (openInterval != null) {
            builder.append(DateUtils.getFormattedStringFromIntervalTime(openInterval.getStartTime()));
        }

        return builder.toString();
    }

    public boolean isCorrection() {
        return mIsCorrection;
    }

    /**
     * @param isCorrection the isCorrection to set
     */
    public void setCorrection(boolean isCorrection) {
        mIsCorrection = isCorrection;
    }

    /**
     * @return the timeCardId
     */
    public String getTimeCardId() {
        return timeCardId;
    }

    /**
     * @param timeCardId the timeCardId to set
     */
    public void setTimeCardId(String timeCardId) {
        this.timeCardId = timeCardId;
    }

    
    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    
    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    @Override
    public GenericEntry clone() throws CloneNotSupportedException {
        GenericEntry copy = (GenericEntry) super.clone();
        // The copy's intervals are its own, so moving them (setWorkDate) leaves this entry's as they are.
        if (utcIntervalsHolder != null) copy.utcIntervalsHolder = (IntervalsDataHolder) DeepCopyUtils.copy(utcIntervalsHolder);
        // User field values and the intervals string are also the copy's own.
        if (userFieldHolderValues != null) copy.userFieldHolderValues = new LinkedHashMap<String, Object>(userFieldHolderValues);
        if (intervalsString != null) copy.intervalsString = new StringBuilder(intervalsString);
        return copy;
    }

    /**
     * Holds the six-character field width and the two leading marker values of the intervals
     * string; getStringFromIntervalsList writes only START_MARKER_2, while parsing accepts either
     * marker.
     */
    protected static class IntervalsFormat {
        private static final String START_MARKER_1 = "999999";
        private static final String START_MARKER_2 = "888888";
        private static final int STEP = 6;
    }
}
