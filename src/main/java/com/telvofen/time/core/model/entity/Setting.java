/*
 * ORMLite row for a server setting, stored through PersistentEntity. The table and column names
 * are written as literals rather than taken from DatabaseConstants, and the identifier lives in a
 * column named "id". Only setIdentifier refreshes the primary key, so a Setting built with the
 * no-argument constructor gets its key once setIdentifier is called.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Server setting row; the value is held in the name column and the primary key is the identifier
 * alone. A setting without a value counts as deleted.
 */
@DatabaseTable(tableName = "Setting")
public class Setting extends PersistentEntity {

    private static final long serialVersionUID = 4271865935412769201L;

    @DatabaseField(canBeNull = false, columnName = "id", dataType = DataType.STRING, index = true)
    private String identifier;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    @DatabaseField(columnName = "list", dataType = DataType.STRING)
    private String list;

    @DatabaseField(columnName = "include", dataType = DataType.STRING)
    private String include;

    @DatabaseField(columnName = "exclude", dataType = DataType.STRING)
    private String exclude;

    @DatabaseField(columnName = "note", dataType = DataType.STRING)
    private String note;

    public Setting() {
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * setPrimaryKey is called after the assignment, so the key that generatePrimaryKey builds
     * reflects the new identifier.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
        setPrimaryKey();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    public String getInclude() {
        return include;
    }

    public void setInclude(String include) {
        this.include = include;
    }

    public String getExclude() {
        return exclude;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    protected String generatePrimaryKey() {
        // The key is the identifier alone, so two settings with the same identifier but different
        // list, include or exclude values share one key.
        return identifier;
    }

    @Override
    public boolean isDeleted() {
        // Deletion is judged only by name, the column that holds the value. A row with list,
        // include, exclude or note set but no name still reads as deleted.
        return name == null;
    }
}
