package com.telvofen.time.ui.utils;

import android.content.Context;

import com.telvofen.time.core.model.entity.Color;

/**
 * Supplies colors for entry categories so the defaults can be replaced.
 */
public interface CustomColorProvider {

    /**
     * Return color int for the given {@link com.telvofen.time.core.model.entity.Color.ColorTarget}
     * @param itemType value of {@link com.telvofen.time.core.model.entity.Color.ColorTarget} enum
     * @return {@link Integer} value for color
     */
    Integer getColor(Context context, Color.ColorTarget itemType);

    /**
     * Clear custom colors taken from {@link CustomColorProvider#getColor(Context, Color.ColorTarget)}.
     */
    void clear();
}
