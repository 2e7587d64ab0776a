/*
 * Stores one captured time span linked to an entry by entryId, with an amount, a sync flag, an
 * auto reference and a string id. Each end of the span is kept twice, as a local DateTime and as a
 * UTC DateTime, each in its own column with its own persister. The public getters prefer the UTC
 * value, shown in the default time zone, and use the local value only when no UTC value is set.
 * toJSON writes the raw local and UTC columns through private getters, so the stored values go out
 * rather than the converted view.
 */
package com.telvofen.time.core.model.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telvofen.time.core.utils.DateTimePersister;
import com.telvofen.time.core.utils.DateTimeUTCPersister;
import com.telvofen.time.core.utils.DateUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@DatabaseTable(tableName = "CapturedTime")
public class CapturedTime {

    /**
     * The same sentinel AbstractEntry uses for an unset auto reference; autoRef starts at this
     * value.
     */
    public static final long AUTOREF_NOT_SET = -1;
    @DatabaseField(columnName = "start", persisterClass = DateTimePersister.class)
    protected DateTime startTime;
    @DatabaseField(columnName = "stop", persisterClass = DateTimePersister.class)
    protected DateTime stopTime;
    @DatabaseField(columnName = "utcstart", persisterClass = DateTimeUTCPersister.class)
    protected DateTime startTimeUTC;
    @DatabaseField(columnName = "utcstop", persisterClass = DateTimeUTCPersister.class)
    protected DateTime stopTimeUTC;
    /**
     * Required and indexed, this links each captured span to the entry it belongs to.
     */
    @DatabaseField(canBeNull = false, columnName = "entryuid", index = true, dataType = DataType.STRING)
    protected String entryId;
    /**
     * Defaults to zero and is not written by toJSON.
     */
    @DatabaseField(canBeNull = false, columnName = "amount", dataType = DataType.LONG)
    protected long amount = 0;
    @DatabaseField(canBeNull = false, columnName = "isSynchronized", dataType = DataType.BOOLEAN)
    private boolean isSynchronized = true;
    @DatabaseField(columnName = "autoref", dataType = DataType.LONG)
    protected long autoRef = AUTOREF_NOT_SET;
    @DatabaseField(canBeNull = false, columnName = "id", id = true, dataType = DataType.STRING)
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getAutoRef() {
        return autoRef;
    }

    public void setAutoRef(long autoRef) {
        this.autoRef = autoRef;
    }

    private DateTime getStartTimeOld() {
        return startTime;
    }

    /**
     * setStartTime does not touch startTimeUTC, so once a UTC start is set, a value passed to
     * setStartTime no longer shows here. It appears only while the UTC start is null.
     */
    public DateTime getStartTime() {
        return startTimeUTC == null ? startTime
                : startTimeUTC.withZone(DateTimeZone.getDefault());
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    private DateTime getStopTimeOld() {
        return stopTime;
    }

    public DateTime getStopTime() {
        return stopTimeUTC == null ? stopTime
                : stopTimeUTC.withZone(DateTimeZone.getDefault());
    }

    public void setStopTime(DateTime stopTime) {
        this.stopTime = stopTime;
    }

    private DateTime getStartTimeUTC() {
        return startTimeUTC;
    }

    public void setStartTimeUTC(DateTime startTimeUTC) {
        this.startTimeUTC = startTimeUTC;
    }

    private DateTime getStopTimeUTC() {
        return stopTimeUTC;
    }

    public void setStopTimeUTC(DateTime stopTimeUTC) {
        this.stopTimeUTC = stopTimeUTC;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public ObjectNode toJSON(ObjectMapper mapper) {
        ObjectNode node = mapper.createObjectNode();
        node.put("id", getId());
        node.put("autoref", getAutoRef());
        node.put("start", DateUtils.formatDateToJson(getStartTimeOld()));
        node.put("stop", DateUtils.formatDateToJson(getStopTimeOld()));
        node.put("utcstart", DateUtils.formatDateToJson(getStartTimeUTC()));
        node.put("utcstop", DateUtils.formatDateToJson(getStopTimeUTC()));
        // The entry id is wrapped in braces, so "abc" is written as "{abc}". Amount and
        // isSynchronized are not part of the output.
        node.put("entryuid", "{" + getEntryId() + "}");
        return node;
    }
}
