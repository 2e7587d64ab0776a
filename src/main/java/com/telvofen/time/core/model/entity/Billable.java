/*
 * Maps a billable code row with a name, an indexed identifier and an optional category, and sorts
 * entries into billing types. BillableType ranks the standard categories by priority and converts
 * category keys to and from types. The static helpers fall back to BILLABLE when no billable or
 * category is present. A row with a null name reports itself as deleted.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Billable")
public class Billable extends PersistentEntity {

    public enum BillableType {
        // priorities for standard categories
        // they are assigned so the standard category order is BILLABLE < NON_BILLABLE < OTHER
        // update priorities if standard categories move
        BILLABLE(1), NON_BILLABLE(2), OTHER(3),

        // category does not exist or type is undefined
        INVALID(0);

        private final int mPriority;

        BillableType(int priority) {
            mPriority = priority;
        }

        /**
         * Maps category key text to a type: "2" gives NON_BILLABLE, and an unknown key such as "7"
         * gives INVALID. A null id throws NullPointerException from the string switch.
         */
        public static BillableType fromCategoryId(String id) {
            switch (id) {
                case "1":
                    return BILLABLE;
                case "2":
                    return NON_BILLABLE;
                case "3":
                    return OTHER;
                default:
                    return INVALID;
            }
        }

        public int getPriority() {
            return mPriority;
        }

        /**
         * Returns the priority as text, which is the key fromCategoryId accepts, so BILLABLE
         * round-trips through "1". INVALID gives BILLABLE's "1" instead of "0".
         */
        public String getCategoryId() {
            return String.valueOf(this == INVALID ? BILLABLE.getPriority() : mPriority);
        }
    }

    private static final long serialVersionUID = -8206651869000835449L;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    @DatabaseField(columnName = "list", foreign = true)
    private BillableCategory category;

    @DatabaseField(canBeNull = false, columnName = "id", dataType = DataType.STRING, index = true)
    private String identifier;

    public String getIdentifier() {
        return identifier;
    }

    /**
     * The primary key is the identifier itself, so setPrimaryKey is called after each change to
     * keep the two in step.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
        setPrimaryKey();
    }

    public BillableCategory getCategory() {
        return category;
    }

    public void setCategory(BillableCategory category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Billable() {
    }

    public Billable(String identifier) {
        this.identifier = identifier;
        setPrimaryKey();
    }

    @Override
    protected String generatePrimaryKey() {
        return identifier;
    }

    public static BillableType getBillableType(BillableCategory category) {
        return category != null
                ? BillableType.fromCategoryId(category.getPrimaryKey())
                : BillableType.BILLABLE;
    }

    /**
     * An entry without a billable counts as BILLABLE. Otherwise the billable's category decides,
     * again giving BILLABLE for a null category.
     */
    public static BillableType getBillableTypeForEntry(Entry entry) {
        return entry.getBillable() == null
                ? BillableType.BILLABLE
                : Billable.getBillableType(entry.getBillable().getCategory());
    }

    @Override
    public boolean isDeleted() {
        return name == null;
    }

}
