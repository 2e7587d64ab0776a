/*
 * Names a glyph as two string resource IDs: font, character.
 */
package com.telvofen.time.ui.icon;

public interface Icon {
    int getIconTypeface();

    int getIconUtfValue();
}
