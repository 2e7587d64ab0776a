/*
 * ORMLite row for one event. The id is generated by the database on insert and has no setter, so a
 * new EventLog reads 0 until it has been stored. The date is stored through DateTimePersister. The
 * type is stored by its constant name, as ENUM_STRING, so renaming a LogType constant changes what
 * older rows hold. The tag column is mapped but has no accessor here.
 */
package com.telvofen.time.core.model.entity;

import com.telvofen.time.core.utils.DateTimePersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * One line of the app's own event log, shown in the event log screen and sent with log reports.
 */
@DatabaseTable(tableName = DatabaseConstants.TABLE_EVENT_LOG)
public class EventLog {

    public enum LogType {
        INFO, WARNING, ERROR
    }

    @DatabaseField(generatedId = true, columnName = DatabaseConstants.EventLogCols.COL_ID)
    private long id;

    @DatabaseField(columnName = DatabaseConstants.EventLogCols.COL_TAG)
    private String tag;

    @DatabaseField(columnName = DatabaseConstants.EventLogCols.COL_DATE, persisterClass = DateTimePersister.class)
    private DateTime date;

    /**
     * Stored as the constant's name, for example "WARNING", not as its ordinal, so reordering
     * LogType does not change stored rows.
     */
    @DatabaseField(columnName = DatabaseConstants.EventLogCols.COL_TYPE, dataType = DataType.ENUM_STRING)
    private LogType type;

    @DatabaseField(columnName = DatabaseConstants.EventLogCols.COL_DESCRIPTION)
    private String description;

    @DatabaseField(columnName = DatabaseConstants.EventLogCols.COL_STACKTRACE)
    private String stackTrace;

    public EventLog() {
    }

    public long getId() {
        return id;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public LogType getType() {
        return type;
    }

    public void setType(LogType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * One readable line: date, type and description.
     */
    @Override
    public String toString() {
        // Null fields print as "null" instead of failing; for example, an unset type gives "<date>
        // null: <description>".
        return date + " " + type + ": " + description;
    }
}
