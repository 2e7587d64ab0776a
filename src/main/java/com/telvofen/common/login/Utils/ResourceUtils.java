/*
 * Resolves a theme attribute to its string value by applying the given style to the context and
 * following references; it returns null when the attribute is not found, and TypedValue.string is
 * also null for non-string values.
 */
package com.telvofen.common.login.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

public class ResourceUtils {
    public static CharSequence getAttrStringValue(Context context, @StyleRes int themeStyle, @AttrRes int attributeId) {
        Resources.Theme theme = new ContextThemeWrapper(context, themeStyle).getTheme();
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(attributeId, value, true)) {
            return value.string;
        }

        return null;
    }
}
