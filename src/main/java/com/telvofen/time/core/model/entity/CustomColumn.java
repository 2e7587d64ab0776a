/*
 * Maps one named text value attached to a validation row by validationId. The key joins the
 * escaped validationId and name with a colon, and a null name marks the row as deleted.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "CustomColumn")
public class CustomColumn extends PersistentEntity implements Serializable {

    private static final long serialVersionUID = -2574392340260746213L;

    /**
     * Required link to the owning validation. Together with name it forms the key, so two values
     * with the same name on one validation share a key.
     */
    @DatabaseField(canBeNull = false, columnName = "validation_id")
    private String validationId;
    @DatabaseField(columnName = "name", dataType = DataType.STRING, canBeNull = false)
    private String name;
    @DatabaseField(columnName = "value", dataType = DataType.STRING, canBeNull = false)
    private String value;

    /**
     * Leaves every field null for ORMLite to fill when it reads rows. The full constructor sets
     * all three fields and then computes the key.
     */
    public CustomColumn() {
    }

    public CustomColumn(String validationId, String name, String value) {
        this.validationId = validationId;
        this.name = name;
        this.value = value;
        this.setPrimaryKey();
    }

    public String getValidationId() {
        return validationId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected String generatePrimaryKey() {
        return getEscapedString(validationId) + ":" + getEscapedString(name);
    }

    @Override
    public boolean isDeleted() {
        return name == null;
    }
}
