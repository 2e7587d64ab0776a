/*
 * Maps a shared validation row whose key combines its identifier with the inherited list. Its only
 * known priority is MR, for the master row.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

@DatabaseTable(tableName = "CommonValidation")
public class CommonValidation extends Validation implements Serializable {

    private static final long serialVersionUID = 1865649902633204193L;

    /**
     * Not annotated, so it is not persisted with the row.
     */
    private Collection<CustomColumn> customColumns;
    public static final String MASTER_ROW = "master";

    public CommonValidation() {
    }

    public CommonValidation(String identifier) {
        super(identifier);
    }

    public Collection<CustomColumn> getCustomColumns() {
        return customColumns;
    }

    public void setCustomColumns(Collection<CustomColumn> customColumns) {
        this.customColumns = customColumns;
    }

    @Override
    protected String generatePrimaryKey() {
        return getEscapedString(identifier) + ":" + getEscapedString(list);
    }

    @Override
    public ValidationPriority getPriority() {
        // Only the "master" identifier has a priority. Any other identifier throws
        // IllegalArgumentException, and a null one throws NullPointerException from the string
        // switch.
        switch (identifier) {
            case MASTER_ROW:
                return ValidationPriority.MR;
            default:
                throw new IllegalArgumentException("Unknown priority for common validation");
        }
    }
}
