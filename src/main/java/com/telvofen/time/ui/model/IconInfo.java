/*
 * Immutable description of an icon glyph: its color, a font resource, a glyph resource and a type
 * flag saying whether that glyph resource is an integer or a string resource.
 */
package com.telvofen.time.ui.model;

public class IconInfo {

    public final static int TYPE_INT = 0;
    public final static int TYPE_STRING = 1;

    public final int color;
    public final int fontNameRes;
    public final int textRes;
    public final int type;

    /**
     * The parameter fontName is stored as fontNameRes and icon as textRes; any int is accepted as
     * type.
     */
    public IconInfo(int color, int fontName, int icon, int type) {
        this.color = color;
        this.fontNameRes = fontName;
        this.textRes = icon;
        this.type = type;
    }

    public static IconInfo typeInt(int color, int fontName, int icon) {
        return new IconInfo(color, fontName, icon, TYPE_INT);
    }

    public static IconInfo typeString(int color, int fontName, int icon) {
        return new IconInfo(color, fontName, icon, TYPE_STRING);
    }
}
