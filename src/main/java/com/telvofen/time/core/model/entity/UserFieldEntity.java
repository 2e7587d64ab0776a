/*
 * Describes a user field definition in the "UserField" table: its identifier, level, type, child
 * count, note, and minimum and maximum values kept as text. The key joins the escaped identifier
 * with the level, and both of their setters rebuild it. The bounds are parsed to Integer on read,
 * giving null when they are missing or not whole numbers. A null type marks the definition
 * deleted, and the nested enum maps stored type names to constants.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "UserField")
public class UserFieldEntity extends PersistentEntity {

    private static final long serialVersionUID = -8304271532081157372L;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING, columnName = "id", index = true)
    protected String identifier;

    @DatabaseField(dataType = DataType.INTEGER, columnName = "level")
    private int level;

    @DatabaseField(dataType = DataType.INTEGER, columnName = "childitemsnumber")
    private int childItemsCount;

    @DatabaseField(dataType = DataType.ENUM_STRING, columnName = "type")
    private UserFieldType type;

    @DatabaseField(columnName = "note", dataType = DataType.STRING)
    private String note;

    /**
     * Kept as raw text, and getMaxValue parses it on each call.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, columnName = "maxValue")
    private String maxVaue;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, columnName = "minValue")
    private String minValue;

    public static final int MAX_USER_FIELD = 20;

    public int getChildItemsCount() {
        return childItemsCount;
    }

    public void setChildItemsCount(int childItemsCount) {
        this.childItemsCount = childItemsCount;
    }


    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
        setPrimaryKey();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
        setPrimaryKey();
    }

    public UserFieldType getType() {
        return type;
    }

    public void setType(UserFieldType type) {
        this.type = type;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getMaxValue() {
        Integer max;
        try {
            // Any failure, including a null value or text such as "5.5", yields null rather than
            // an exception.
            max = Integer.valueOf(maxVaue);
        } catch (Exception e) {
            max = null;
        }
        return max;
    }

    public void setMaxValue(String maxValue) {
        this.maxVaue = maxValue;
    }

    public Integer getMinValue() {
        Integer min;
        try {
            // Parsed the same way as the maximum, so an unparseable minimum also reads as null.
            min = Integer.valueOf(minValue);
        } catch (Exception e) {
            min = null;
        }
        return min;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    @Override
    protected String generatePrimaryKey() {
        return generatePrimaryKey(level, identifier);
    }

    public static String generatePrimaryKey(int level, String identifier) {
        // An identifier of "f:1" at level 2 gives "f~:1:2".
        return getEscapedString(identifier) + ":" + level;
    }

    @Override
    public boolean isDeleted() {
        return type == null;
    }

    public enum UserFieldType {

        LIST("ListField"),
        BOOLEAN("BooleanField"),
        DATE("DateField"),
        FLOAT("FloatField"),
        FREEFORM("FreeForm"),
        INT("IntField");

        private String value;

        private UserFieldType(String value) {
            this.value = value;
        }

        /**
         * Matching ignores case, so "datefield" gives DATE, while null or unknown text falls back
         * to LIST.
         */
        public static UserFieldType fromString(String text) {
            if (text != null) {
                for (UserFieldType type : UserFieldType.values()) {
                    if (text.equalsIgnoreCase(type.value)) {
                        return type;
                    }
                }
            }
            return UserFieldType.LIST;
        }

        /**
         * Only FLOAT, INT and FREEFORM count as editable, and null gives false.
         */
        public static boolean isEditableType(UserFieldType type) {
            return (type == UserFieldType.FLOAT)
                    || (type == UserFieldType.INT)
                    || (type == UserFieldType.FREEFORM);
        }

        @Override
        public String toString() {
            // Returns the stored name, such as "BooleanField", so toString differs from name().
            return this.value;
        }

    }

}
