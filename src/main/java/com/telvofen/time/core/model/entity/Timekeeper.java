/*
 * Maps a timekeeper to the "Timekeeper" table, keyed by its raw identifier, with the TK priority.
 * A public static key builder lets callers compute the same key without an instance. The custom
 * columns are held in memory only.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "Timekeeper")
public class Timekeeper extends Validation {

    private static final long serialVersionUID = -8638645447050342446L;

    private Collection<CustomColumn> customColumns;

    public Timekeeper() {
    }

    public Timekeeper(String id) {
        super(id);
    }

    public Collection<CustomColumn> getCustomColumns() {
        return customColumns;
    }

    public void setCustomColumns(Collection<CustomColumn> customColumns) {
        this.customColumns = customColumns;
    }

    @Override
    public ValidationPriority getPriority() {
        return Validation.ValidationPriority.TK;
    }

    @Override
    protected String generatePrimaryKey() {
        // Delegating keeps the instance key and the static key identical.
        return generatePrimaryKey(identifier);
    }

    public static String generatePrimaryKey(String id) {
        return id;
    }
}
