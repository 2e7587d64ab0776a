/*
 * ORMLite row whose fixed id is the primary key, so each id holds one reference value. The value
 * is a long, read and written through getValue and setValue. The name column is mapped to the
 * table but has no accessor here.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Synchronization reference kept between syncs: id 1 validations, 2 entries, 3 captured time.
 */
@DatabaseTable(tableName = DatabaseConstants.TABLE_SYNC_PARAMETER)
public class SyncParameter {

    @DatabaseField(id = true, columnName = DatabaseConstants.SyncParamterCols.COL_ID)
    private int id;

    @DatabaseField(columnName = DatabaseConstants.SyncParamterCols.COL_REF_NAME)
    private String name;

    @DatabaseField(columnName = DatabaseConstants.SyncParamterCols.COL_REF_VALUE)
    private long value;

    public SyncParameter() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
