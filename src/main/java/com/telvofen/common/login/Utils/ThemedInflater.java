/*
 * Inflates layouts under a fixed theme by wrapping the inflater's context in that theme and
 * inflating with a clone of the inflater.
 */
package com.telvofen.common.login.Utils;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

public class ThemedInflater {
    private final LayoutInflater inflater;
    private final Integer themeId;

    public ThemedInflater(LayoutInflater inflater, Integer themeId) {
        this.inflater = inflater;
        this.themeId = themeId;
    }

    public View inflate(int resId) {
        // A null theme is rejected only when inflating, not in the constructor.
        if (themeId == null) {
            throw new IllegalArgumentException("Theme was not initialized for " + ThemedInflater.class.toString());
        }

        ContextThemeWrapper themeContext = new ContextThemeWrapper(inflater.getContext(), themeId);
        LayoutInflater themeInflater = inflater.cloneInContext(themeContext);
        // No parent is given, so the root view's layout attributes from the XML are not applied.
        return themeInflater.inflate(resId, null, false);
    }
}
