/*
 * ORMLite row for a billable category, stored through PersistentEntity, whose primary key comes
 * from generatePrimaryKey. Both ways of setting the identifier, the one-argument constructor and
 * setIdentifier, call setPrimaryKey right after the assignment, so the key follows the identifier.
 * The no-argument constructor is what ORMLite uses when it builds rows from the database.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Billable category ("1" billable, "2" non-billable, "3" other); the primary key is the
 * identifier, which Billable.BillableType reads back. A category without a name counts as deleted.
 */
@DatabaseTable(tableName = DatabaseConstants.TABLE_BILLABLE_CATEGORY)
public class BillableCategory extends PersistentEntity {

    private static final long serialVersionUID = -3561780441942347522L;

    @DatabaseField(canBeNull = false, columnName = DatabaseConstants.BillableCategoryCols.COL_IDENTIFIER, dataType = DataType.STRING, index = true)
    private String identifier;

    @DatabaseField(columnName = DatabaseConstants.BillableCategoryCols.COL_NAME, dataType = DataType.STRING)
    private String name;

    public BillableCategory() {
    }

    public BillableCategory(String identifier) {
        this.identifier = identifier;
        setPrimaryKey();
    }

    public String getIdentifier() {
        return identifier;
    }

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

    @Override
    protected String generatePrimaryKey() {
        // The key is the identifier unchanged, for example "2" for non-billable, so two categories
        // with the same identifier share one key.
        return identifier;
    }

    @Override
    public boolean isDeleted() {
        // Only a null name counts as deleted; an empty name "" still counts as present.
        return name == null;
    }
}
