/*
 * Stores one value of a user field at a given level in the "UserFieldValue" table. Its key is
 * built from the level, the escaped list and the escaped identifier, and its priority comes from
 * the level through ValidationPriority.fromLevel. It also carries an isDefault flag.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "UserFieldValue")
public class UserFieldValue extends RestrictedValidation {

    public static final String PREFIX = "u";

    private static final long serialVersionUID = 8945326881116094795L;

    @DatabaseField(dataType = com.j256.ormlite.field.DataType.INTEGER, columnName = "level", index = true)
    private int level;

    /**
     * This flag is not part of the key, so setDefault leaves the key as it is.
     */
    @DatabaseField(dataType = DataType.BOOLEAN, columnName = "isdefault")
    protected boolean isDefault;

    public static String generatePrimaryKey(int level, String id, String list) {
        // The key emits list before id even though the arguments take id first; level 3, list "L"
        // and id "v:1" give "3:L:v~:1".
        return level + ":" + getEscapedString(list) + ":" + getEscapedString(id);
    }


    public int getLevel() {
        return level;
    }

    /**
     * The level is part of the key, so the stored key is rebuilt here.
     */
    public void setLevel(int level) {
        this.level = level;
        setPrimaryKey();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    protected String generatePrimaryKey() {
        return generatePrimaryKey(level, identifier, list);
    }

    @Override
    public ValidationPriority getPriority() {
        return ValidationPriority.fromLevel(level);
    }

}
