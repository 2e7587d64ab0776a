/*
 * Maps a row of the Group table holding an id and a name. The id is the primary key and is
 * refreshed through setPrimaryKey whenever setIdentifier is called. A group counts as deleted
 * while its name is null.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Group")
public class Group extends PersistentEntity {

    @SuppressWarnings("PMD")
	private static final long serialVersionUID = 6856349985334307438L;

    @DatabaseField(columnName = "id", dataType = DataType.STRING)
    protected String identifier;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    protected String name;
    
    @Override
    protected String generatePrimaryKey() {
        return this.identifier;
    }

    @Override
    public boolean isDeleted() {
        return name == null;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
        this.setPrimaryKey();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
