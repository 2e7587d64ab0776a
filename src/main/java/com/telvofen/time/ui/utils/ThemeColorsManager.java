/*
 * Caches three theme colors, primary, primary dark and accent, in a lazily created singleton so
 * they can be read statically without a Theme. init resolves them from the first theme passed and
 * ignores all later calls, so the cached values stay those of that first theme even if later
 * activities use another. Before init runs, each getter returns 0.
 */
package com.telvofen.time.ui.utils;

import android.content.res.Resources;
import android.util.TypedValue;

import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.ui.R;

import org.apache.log4j.Logger;

/**
 * Class to get colors from xml theme
 * all attrs should be defined in sytles.xml into values and {version}
 */
public class ThemeColorsManager {

    /**
     * Set before the colors are resolved, so even if resolving throws, later init calls skip the
     * work and do not retry.
     */
    private boolean initialized = false;

    private int colorPrimary, colorPrimaryDark, colorAccent;

    /**
     * Holder idiom: INSTANCE is built on first access to the holder, and class initialization
     * makes that happen once.
     */
    private static class ThemeColorManagerHolder {
        public static final ThemeColorsManager INSTANCE = new ThemeColorsManager();
    }

    private static final Logger LOG = org.apache.log4j.Logger.getLogger(ThemeColorsManager.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    private ThemeColorsManager() {
    }

    /**
     * Read colors from the theme and save them to memory; only the first call has an effect
     *
     * @param theme Theme from activity
     */
    public static void init(Resources.Theme theme) {

        final ThemeColorsManager themeColorsManager = ThemeColorManagerHolder.INSTANCE;

        if (!themeColorsManager.initialized) {

            themeColorsManager.initialized = true;

            TypedValue colorPrimary = new TypedValue();
            // With resolveRefs true the lookup follows references to a final value; if the
            // attribute cannot be resolved the boolean result is ignored and data keeps its
            // default 0, which is what gets stored.
            theme.resolveAttribute(R.attr.colorPrimary, colorPrimary, true);
            themeColorsManager.colorPrimary = colorPrimary.data;

            TypedValue colorPrimaryDark = new TypedValue();
            theme.resolveAttribute(R.attr.colorPrimaryDark, colorPrimaryDark, true);
            themeColorsManager.colorPrimaryDark = colorPrimaryDark.data;

            TypedValue colorAccent = new TypedValue();
            theme.resolveAttribute(R.attr.colorAccent, colorAccent, true);
            themeColorsManager.colorAccent = colorAccent.data;

            // Logs the raw ints as resolved, including any zeros from unresolved attributes.
            LOG.debug("Colors(primary, dark, accent): " + themeColorsManager.colorPrimary
                    + ", " + themeColorsManager.colorPrimaryDark
                    + ", " + themeColorsManager.colorAccent);
        }
    }

    public static int getColorPrimary() {
        return ThemeColorManagerHolder.INSTANCE.colorPrimary;
    }

    public static int getColorPrimaryDark() {
        return ThemeColorManagerHolder.INSTANCE.colorPrimaryDark;
    }

    public static int getColorAccent() {
        return ThemeColorManagerHolder.INSTANCE.colorAccent;

    }
}
