/*
 * Stores a narrative row whose primary key is built from a privacy flag, the list and the
 * identifier, so toggling privacy gives the row a different key. The class also holds string
 * constants for a prefix, a line-break marker and a case-insensitive regex for that marker. Its
 * priority is null.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Narrative")
public class Narrative extends Validation {

    private static final long serialVersionUID = -5693752434706356044L;

    public static final String  DIRECT_FORCE_CODE_PREFIX    = "^";

    public static final String  RETURN                      = "<br>";

    /**
     * "(?i)" makes the pattern match "<br>", "<BR>" and any other casing.
     */
    public static final String  RETURN_REGEX                = "(?i)" + RETURN;


    @DatabaseField(canBeNull = false, dataType = com.j256.ormlite.field.DataType.BOOLEAN, columnName = "isSynchronized")
    private boolean isSynchronized;

    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = "isprivate")
    private boolean isPrivate;

    @DatabaseField(dataType = DataType.DATE, columnName = "narrative_modity")
    private Date modify;

    public Narrative() {
    }

    public Narrative(String id) {
        super(id);
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public Date getModify() {
        return modify;
    }

    public void setModify(Date date) {
        modify = date;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
        // The flag is part of the key, so private and public narratives stay apart, for example
        // "pr:L:7" versus "pu:L:7".
        setPrimaryKey();
    }

    @Override
    public ValidationPriority getPriority() {
        // Callers of getPriority must handle a null value for narratives.
        return null;
    }


    @Override
    protected String generatePrimaryKey() {
        // The list comes before the identifier here, which is the reverse of Matter's order.
        return (isPrivate ? "pr" : "pu") + ":" + getEscapedString(list) + ":" + getEscapedString(identifier);
    }

}
