/*
 * Maps a reusable entry template to the EntryTemplate table through ORMLite, adding a colour,
 * group, caption, nickname and last-used time to the GenericEntry fields. A template has no
 * timezone: the setter always passes null up and the getter always returns null. Its intervals are
 * therefore parsed against today's date instead of a stored work date, and formatted without one.
 * The status field may hold an entry id, which getCurrentEntryId strips of braces and returns when
 * it is a valid UUID.
 */
package com.telvofen.time.core.model.entity;

import com.telvofen.time.core.utils.DateTimePersister;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

@DatabaseTable(tableName=DatabaseConstants.TABLE_ENTRY_TEMPLATE)
public class EntryTemplate extends GenericEntry {
    private static final long serialVersionUID = -2958064633639458047L;

    @DatabaseField(columnName = DatabaseConstants.EntryTemplateCols.COL_COLOR,dataType=DataType.INTEGER)
    private int color;

    @DatabaseField(columnName = DatabaseConstants.EntryTemplateCols.COL_GROUP,dataType=DataType.STRING)
    private String group;

    @DatabaseField(columnName = DatabaseConstants.EntryTemplateCols.COL_CAPTION,dataType=DataType.STRING)
    private String caption;

    @DatabaseField(columnName = DatabaseConstants.EntryTemplateCols.COL_NICKNAME,dataType=DataType.STRING)
    private String nickname;

    /**
     * useGetSet makes ORMLite go through getLastUsed and setLastUsed, so a null column value is
     * dropped by the setter and the constructor's placeholder stays.
     */
    @DatabaseField(columnName = DatabaseConstants.EntryCols.COL_LAST_USED, useGetSet = true,persisterClass=DateTimePersister.class)
    protected DateTime lastUsed;

    /**
     * FIRM_WIDE_COLOR is 0, and NO_COLOR, -1, is the constructor's default.
     */
    public final static int FIRM_WIDE_COLOR = 0;
    public final static int NO_COLOR = -1;

    public EntryTemplate() {
        super();
        color = NO_COLOR;
        // Fixed placeholder date, which setLastUsed keeps when it is given null.
        lastUsed = new DateTime(1899, 12, 30, 0, 0);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public DateTime getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(DateTime lastUsed) {
        if (lastUsed != null){
            this.lastUsed = lastUsed;
        }
    }

    @Override
    public IntervalsUtils.IntervalsDataHolder parseIntervalsString() {
        // getTimezone always returns null here, and today's date is the base day for the times.
        DateTimeZone dtz = DateUtils.fromOffset(getTimezone());
        IntervalsUtils.IntervalsDataHolder holder = GenericEntry.getIntervalsDataFromString(
                intervalsString.toString(), LocalDate.now(), dtz);
        return holder;
    }

    public String getCurrentEntryId() {
        // Strips braces from status in place, so the field itself changes. A UUID wrapped in
        // braces yields the bare UUID; a null or invalid status yields null.
        if (status != null) {
            status = status.replace("{", "");
            status = status.replace("}", "");
            if (Entry.isValidId(status)) {
                return status;
            }
        }
        return null;
    }

    @Override
    public StringBuilder getIntervalsString(boolean full_format) {
        IntervalsUtils.IntervalsDataHolder utcHolder = getUtcIntervalsHolder();
        // Unlike in Entry, the string is formatted without a work date.
        List<Interval> localIntervals = utcHolder.toTimezonesIntervals(DateUtils.fromOffset(getTimezone()));
        String str = GenericEntry.getStringFromIntervalsList(
                utcHolder.getManualAdjustment()
                , localIntervals
                , full_format);
        intervalsString = new StringBuilder(str);
        return intervalsString;
    }

    @Override
    public void setTimezone(Integer timezone) {
        // Any offset passed in is discarded; the parent always receives null.
        super.setTimezone(null);
    }

    @Override
    public Integer getTimezone() {
        return null;
    }
}
