/*
 * Represents a proposed time entry in the "ProposedEntry" table, adding event details, a source
 * id, a contact id, a soft-client link and assigned and excluded flags to AbstractEntry. A list of
 * captured times, which this class does not store, supplies both its summed amount and its date,
 * taken from the captured time with the latest start. The narrative serves as its string value.
 * toJSON writes its fields into a Jackson ObjectNode and wraps the uid in braces.
 */
package com.telvofen.time.core.model.entity;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telvofen.time.core.model.ComparableByDate;
import com.telvofen.time.core.model.ComparableByString;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "ProposedEntry")
public class ProposedEntry extends AbstractEntry implements ComparableByString, ComparableByDate, Cloneable {

    @DatabaseField(columnName = "actualentry", dataType = DataType.STRING)
    protected String actualEntry;

    @DatabaseField(columnName = "assigned", dataType = DataType.BOOLEAN)
    protected boolean isAssigned;

    @DatabaseField(columnName = "isexcluded", dataType = DataType.BOOLEAN)
    protected boolean isExcluded;

    @DatabaseField(columnName = "eventgroup", dataType = DataType.STRING)
    protected String eventGroup;

    @DatabaseField(columnName = "eventtype", dataType = DataType.STRING)
    protected String eventType;

    @DatabaseField(columnName = "eventtypeid", dataType = DataType.INTEGER)
    protected int eventTypeId;

    @DatabaseField(columnName = "sourceid", dataType = DataType.STRING)
    protected String sourceId;

    /**
     * -1 is the value until a contact is set.
     */
    @DatabaseField(columnName = "contactid", dataType = DataType.INTEGER)
    protected int contactId = -1;

    @DatabaseField(columnName = "issoftclient", dataType = DataType.BOOLEAN)
    protected boolean isSoftClient;

    /**
     * The client is loaded on read, but without foreignAutoCreate only its id is written with this
     * row.
     */
    @DatabaseField(columnName = "softclient", foreign = true, foreignAutoRefresh = true)
    protected Client softClient;

    /**
     * This field has no column, so callers must set the list before using the amount or date
     * methods.
     */
    private List<CapturedTime> capturedTimes;

    private static final long serialVersionUID = -2809175094770365296L;

    public String getActualEntry() {
        return actualEntry;
    }

    public void setActualEntry(String actualEntry) {
        this.actualEntry = actualEntry;
    }

    public boolean isAssigned() {
        return isAssigned;
    }

    public void setAssigned(boolean isAssigned) {
        this.isAssigned = isAssigned;
    }

    public boolean isExcluded() {
        return isExcluded;
    }

    public void setIsExcluded(boolean isExcluded) {
        this.isExcluded = isExcluded;
    }

    public String getEventGroup() {
        return eventGroup;
    }

    public void setEventGroup(String eventGroup) {
        this.eventGroup = eventGroup;
    }

    public int getEventTypeId() {
        return eventTypeId;
    }

    public void setEventTypeId(int eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public List<CapturedTime> getCapturedTimes() {
        return capturedTimes;
    }

    public void setCapturedTimes(List<CapturedTime> capturedTimes) {
        this.capturedTimes = capturedTimes;
    }

    public CapturedTime getMostRecentTime() {
        // Requires capturedTimes to be set, and an empty list gives null. Because isAfter is
        // strict, a tie keeps the earlier element in the list.
        CapturedTime latest = null;
        for (CapturedTime time : getCapturedTimes()) {
            if (latest == null || time.getStartTime().isAfter(latest.getStartTime())) {
                latest = time;
            }
        }
        return latest;
    }

    public long getAmount() {
        // A null list gives 0, and captured amounts of 30 and 45 give 75.
        long amount = 0;
        if (capturedTimes != null) {
            for (CapturedTime time: capturedTimes) {
                amount += time.getAmount();
            }
        }
        return amount;
    }

    public boolean isSoftClient() {
        return isSoftClient;
    }

    public void setIsSoftClient(boolean isSoftClient) {
        this.isSoftClient = isSoftClient;
    }

    public Client getSoftClient() {
        return softClient;
    }

    public void setSoftClient(Client softClient) {
        this.softClient = softClient;
    }

    @Override
    public String getStringValue() {
        return getNarrative();
    }


    @Override
    public DateTime getDateTime() {
        // Needs at least one captured time, since getMostRecentTime returns null for an empty
        // list.
        return getMostRecentTime().getStartTime();
    }

    @Override
    public ProposedEntry clone() throws CloneNotSupportedException {
        // Narrows the return type of the superclass clone to ProposedEntry.
        return (ProposedEntry) super.clone();
    }

    /**
     * Writes into the given node and returns that same node, using lowercase column-style keys.
     */
    public ObjectNode toJSON(ObjectNode root) {
        root.put("actualentry", getActualEntry());
        root.put("assigned", isAssigned());
        root.put("autoref", getAutoRef());
        root.put("contactid", getContactId());
        root.put("deleted", isDeleted());
        root.put("eventgroup", getEventGroup());
        root.put("eventtype", getEventType());
        root.put("eventtypeid", getEventTypeId());
        root.put("isexcluded", isExcluded());
        root.put("issoftclient", isSoftClient());
        root.put("narrative", getNarrative());
        // Only the client's identifier is written, and the "softclient" key is left out when there
        // is no soft client.
        if (getSoftClient() != null) {
            root.put("softclient", getSoftClient().getIdentifier());
        }
        root.put("sourceid", getSourceId());

        String ursrId = getId();

        // An id that already contains '{' or '}' is written unchanged; any other id is wrapped, so
        // "42" becomes "{42}" and a null id becomes "{null}".
        if (ursrId != null && (ursrId.contains("{") || ursrId.contains("}"))) {
        } else {
            ursrId = "{" + ursrId + "}";
        }

        root.put("uid", ursrId);

        // Drops any "userfields" entry the caller's node already held, so the result does not
        // carry one.
        root.remove("userfields");

        return root;
    }
}
