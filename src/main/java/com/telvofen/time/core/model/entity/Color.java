/*
 * Maps a theme color row keyed by its theme and target, storing the color as hex text plus an id.
 * getName turns that text into an int with the top eight bits set, or returns NO_COLOR when the
 * text cannot be parsed. A null hex text makes the row count as deleted.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Color")
public class Color extends PersistentEntity {
    private static final long serialVersionUID = -5962629086273434790L;

    public enum ColorTarget {
        BILLABLE, NONBILLABLE, OTHER, UNRELEASED, RELEASED, CONVERTED, ERRONEOUS, CAPTURED, TEMPORARY
    }

    public static final int NO_COLOR = -1;

    @DatabaseField(columnName = "id", dataType = DataType.STRING, canBeNull = false, index = true)
    protected String identefier;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    protected String name; //TODO: rename field to color

    /**
     * Stored as the enum name; ORMLite maps any stored name it does not recognize to ERRONEOUS.
     */
    @DatabaseField(columnName = "create_date", dataType = DataType.ENUM_STRING, unknownEnumName = "ERRONEOUS")
    private ColorTarget target;

    @DatabaseField(columnName = "theme", dataType = DataType.STRING, canBeNull = false)
    private String theme;

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
        setPrimaryKey();
    }

    public ColorTarget getTarget() {
        return target;
    }

    public void setTarget(ColorTarget target) {
        this.target = target;
        setPrimaryKey();
    }

    public Integer getName() {
        try {
            // Parses the hex text and sets the high byte, so "1A2B3C" gives 0xFF1A2B3C. Null text,
            // non-hex text and hex above 7FFFFFFF all throw NumberFormatException and give
            // NO_COLOR.
            return Integer.valueOf(name, 16) | 0xFF000000;
        } catch (NumberFormatException e) {
            return NO_COLOR;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentefier() {
        return identefier;
    }

    public void setIdentefier(String identefier) {
        this.identefier = identefier;
    }

    @Override
    protected String generatePrimaryKey() {
        return generatePrimaryKey(theme, target);
    }

    /**
     * Joins the theme and target name with a colon after escaping each. A null target is written
     * as an empty string.
     */
    public static String generatePrimaryKey(String theme, ColorTarget target) {
        return getEscapedString(theme) + ":" + getEscapedString(target != null ? target.name() : "");
    }

    @Override
    public boolean isDeleted() {
        return name == null;
    }
}
