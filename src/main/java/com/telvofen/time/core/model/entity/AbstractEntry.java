/*
 * Holds the fields shared by time-entry rows and maps each one to a database column through
 * ORMLite annotations: narrative text, links to client, matter, operator and timekeeper, a deleted
 * flag, a user-field string, a sync flag, an auto reference and the string primary key. Subclasses
 * inherit these columns, so each field here becomes part of every subclass table. The accessors
 * only read or write the fields, with no checks or side effects.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public abstract class AbstractEntry implements Serializable {
    /**
     * Marks an entry that has no auto reference yet; autoRef starts at this value until setAutoRef
     * is called.
     */
    public static final long AUTOREF_NOT_SET = -1;
    private static final long serialVersionUID = 7539958578808963453L;
    @DatabaseField(columnName = "narrative", dataType = DataType.STRING)
    protected String narrative;
    /**
     * Client and matter are auto-refreshed, so reading an entry also loads those linked rows.
     * Operator and timekeeper below are not auto-refreshed, so they hold only their ids until they
     * are refreshed.
     */
    @DatabaseField(columnName = "client", foreign = true, foreignAutoRefresh = true)
    protected Client client;
    @DatabaseField(columnName = "matter", foreign = true, foreignAutoRefresh = true)
    protected Matter matter;
    @DatabaseField(columnName = "operator", foreign = true)
    protected Operator operator;
    @DatabaseField(columnName = "timekeeper", foreign = true)
    protected Timekeeper timekeeper;
    @DatabaseField(columnName = "deleted", dataType = DataType.BOOLEAN)
    protected boolean isDeleted;
    /**
     * useGetSet makes ORMLite read and write this column through the getter and setter rather than
     * the field.
     */
    @DatabaseField(columnName = "userfields", dataType = DataType.STRING, useGetSet = true)
    protected String userFieldHoldersString;
    /**
     * New entries count as synchronized unless setSynchronized(false) is called, and the column
     * rejects null.
     */
    @DatabaseField(canBeNull = false, columnName = "isSynchronized", dataType = DataType.BOOLEAN)
    protected boolean isSynchronized = true;
    @DatabaseField(columnName = "autoref", dataType = DataType.LONG)
    private long autoRef = AUTOREF_NOT_SET;
    /**
     * The string primary key in the _id column is never generated here, so it must be set before
     * an insert.
     */
    @DatabaseField(canBeNull = false, columnName = "_id", id = true, dataType = DataType.STRING)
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

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Timekeeper getTimekeeper() {
        return timekeeper;
    }

    public void setTimekeeper(Timekeeper timekeeper) {
        this.timekeeper = timekeeper;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Matter getMatter() {
        return matter;
    }

    public void setMatter(Matter matter) {
        this.matter = matter;
    }

    public String getNarrative() {
        return narrative;
    }

    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }

    public String getUserFieldHoldersString() {
        return userFieldHoldersString;
    }

    public void setUserFieldHoldersString(String userFieldHoldersString) {
        this.userFieldHoldersString = userFieldHoldersString;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }
}
