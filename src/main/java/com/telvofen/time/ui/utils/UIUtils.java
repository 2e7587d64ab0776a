/*
 * Stateless helpers for reading colors, converting units, estimating status bar height and setting
 * up EditText line handling.
 */
package com.telvofen.time.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.EditText;

import com.telvofen.time.core.TelvofenTimeCoreApp;

public class UIUtils {

    /**
     * Reads the color through TelvofenTimeCoreApp's application context, so it works where no
     * Context is at hand.
     */
    public static int getColor(int colorId) {
        Context context = TelvofenTimeCoreApp.instance().getApplicationContext();

        return context.getResources().getColor(colorId);
    }

    /**
     * Scales by densityDpi / 160, e.g. 20 dp at 480 dpi gives 20 * 3 = 60 px; the result is not
     * rounded.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Estimates 25 dp scaled by density and rounded up, e.g. density 2.75 gives ceil(68.75) = 69
     * px; with null resources it returns 25 unscaled.
     */
    public static int getStatusBarHeight(Resources res) {
        if (res == null) {
            return 25;
        }
        float densityMultiplier = res.getDisplayMetrics().density;
        return (int) Math.ceil(densityMultiplier * 25);
    }

    /**
     * Single-line mode stops the return key from adding newlines, while turning off horizontal
     * scrolling and removing the line limit still lets the text wrap over several lines; a null
     * view is ignored.
     */
    public static void disableReturnsForMultiline(EditText view) {
        if (view != null) {
            view.setSingleLine(true);
            view.setHorizontallyScrolling(false);
            view.setMaxLines(Integer.MAX_VALUE);
        }
    }

}
