/*
 * ORMLite row for a contact, keyed by the id set through setId rather than one the database
 * generates, so each id names at most one row. It is Serializable with a fixed serialVersionUID.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Contact that captured (proposed) entries refer to by id.
 */
@DatabaseTable(tableName = DatabaseConstants.TABLE_CONTACTS)
public class Contact implements Serializable {

    private static final long serialVersionUID = 2874326471295618113L;

    @DatabaseField(id = true, columnName = DatabaseConstants.ContactCols.COL_ID)
    private long id;

    @DatabaseField(columnName = DatabaseConstants.ContactCols.COL_NAME)
    private String name;

    public Contact() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
