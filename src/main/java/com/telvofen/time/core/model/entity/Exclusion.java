/*
 * Persists a row of the Exclusion table that records an exclusion string for an event type and a
 * timekeeper, optionally tied to a contact, along with deleted, dirty and synchronization flags.
 * The uuid is the primary key: setUuid calls setPrimaryKey, which goes through generatePrimaryKey,
 * so the key follows the uuid only when it is set through its setter. fromProposedEntry builds a
 * new, unsynchronized record from a ProposedEntry.
 */
package com.telvofen.time.core.model.entity;

import com.telvofen.time.core.utils.DateTimePersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "Exclusion")
public class Exclusion extends PersistentEntity {

    @DatabaseField
    private String uuid;

    @DatabaseField
    private Integer exclusionId;

    @DatabaseField
    private String timekeeper;

    @DatabaseField
    private int eventTypeId;

    @DatabaseField
    private String exclusionString;

    @DatabaseField(persisterClass = DateTimePersister.class)
    private DateTime created;

    @DatabaseField
    private Integer contactId;

    @DatabaseField(canBeNull = false)
    private boolean deleted;

    @DatabaseField(canBeNull = false)
    private boolean dirty;

    /**
     * A new instance starts as synchronized; fromProposedEntry sets this to false for records it
     * builds.
     */
    @DatabaseField(canBeNull = false)
    private boolean isSynchronized = true;

    public String getUuid() {
        return uuid;
    }

    /**
     * Also refreshes the primary key, since generatePrimaryKey returns the uuid; assigning the
     * field any other way would leave the key unchanged.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
        setPrimaryKey();
    }

    public Integer getExclusionId() {
        return exclusionId;
    }

    public void setExclusionId(Integer exclusionId) {
        this.exclusionId = exclusionId;
    }

    @Override
    protected String generatePrimaryKey() {
        return this.uuid;
    }

    @Override
    public boolean isDeleted() {
        return this.deleted;
    }

    public String getTimekeeper() {
        return timekeeper;
    }

    public void setTimekeeper(String timekeeper) {
        this.timekeeper = timekeeper;
    }

    public int getEventTypeId() {
        return eventTypeId;
    }

    public void setEventTypeId(int eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public String getExclusionString() {
        return exclusionString;
    }

    public void setExclusionString(String exclusionString) {
        this.exclusionString = exclusionString;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }

    public Integer getContactId() {
        return contactId;
    }

    public void setContactId(Integer contactId) {
        this.contactId = contactId;
    }
    
    public void setDeleted(boolean deleted) {
    	this.deleted = deleted;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isSynchronized() {
        return this.isSynchronized;
    }

    public void setIsSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    /**
     * Copies the event type, and the source id as the exclusion string, from the proposed entry,
     * stamps the current time and assigns a random UUID as the key. When alwaysForContact is false
     * the contact id stays null, so the exclusion is not tied to a contact; when true it takes the
     * entry's contact id. The result is marked unsynchronized, while dirty and deleted keep their
     * false defaults.
     */
    public static Exclusion fromProposedEntry(ProposedEntry proposedEntry, boolean alwaysForContact, String timekeeper) {
        Exclusion result = new Exclusion();
        result.setContactId(alwaysForContact ? proposedEntry.getContactId() : null);
        result.setCreated(DateTime.now());
        result.setEventTypeId(proposedEntry.getEventTypeId());
        result.setExclusionString(proposedEntry.getSourceId());
        result.setTimekeeper(timekeeper);
        result.setUuid(UUID.randomUUID().toString());
        result.setIsSynchronized(false);
        return result;
    }
}
