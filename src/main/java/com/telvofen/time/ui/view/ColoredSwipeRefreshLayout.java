/*
 * Sets the refresh spinner's colours from ThemeColorsManager's primary and accent colours in both
 * constructors, right after the superclass is built, so layouts made from XML and from code look
 * alike.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvofen.time.ui.utils.ThemeColorsManager;

/**
 * Pull-to-refresh whose spinner takes the theme's primary and accent colours.
 */
public class ColoredSwipeRefreshLayout extends SwipeRefreshLayout {

    public ColoredSwipeRefreshLayout(Context context) {
        super(context);
        setColors();
    }

    public ColoredSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColors();
    }

    private void setColors() {
        setColorSchemeColors(ThemeColorsManager.getColorPrimary(), ThemeColorsManager.getColorAccent());
    }
}
