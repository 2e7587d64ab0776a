/*
 * A static front that hands each call to the TranslationsProvider held by AppUI.instance(). The
 * parameterized overloads turn each "%s" in the translated text into numbered placeholders and
 * then pass the text and arguments to StringUtils.format. The overnight-timer helpers choose
 * between two keys by a flag before formatting.
 */
package com.telvofen.time.core.translations;

import com.telvofen.time.core.utils.AppUI;
import com.telvofen.time.core.utils.StringUtils;

public class TranslationService {

    public static String getTranslation(Translations trans) {
        return AppUI.instance().getTranslationsProvider().getTranslation(trans);
    }

    public static String getTranslation(Translations trans, Object... params) {
        String result = AppUI.instance().getTranslationsProvider().getTranslation(trans);
        int i = 0;
        // The placeholders are numbered in order of appearance. For example, "From %s to %s"
        // becomes "From {0} to %s" and then "From {0} to {1}". The pattern "%s" has no regex
        // metacharacters, so replaceFirst matches it literally.
        while (result.indexOf("%s") >= 0) {
            result = result.replaceFirst("%s", String.format("{%s}", i));
            i++;
        }
        return StringUtils.format(result, params);
    }

    public static String getTranslation(String trans) {
        return AppUI.instance().getTranslationsProvider().getTranslation(trans);
    }

    public static String getTranslation(String trans, String... params) {
        String result = AppUI.instance().getTranslationsProvider().getTranslation(trans);
        int i = 0;
        while (result.contains("%s")) {
            result = result.replaceFirst("%s", String.format("{%s}", i));
            i++;
        }
        // The cast hands the strings over as the argument array itself, not as one array argument.
        return StringUtils.format(result, (Object[]) params);
    }

    public static String getMonthTranslation(int day) {
        return AppUI.instance().getTranslationsProvider().getMonthTranslation(day);
    }

    public static String getUserFieldTranslation(int userField) {
        return AppUI.instance().getTranslationsProvider().getUserFieldTranslation(userField);
    }

    public static String getShortMonthTranslation(int day) {
        return AppUI.instance().getTranslationsProvider().getShortMonthTranslation(day);
    }

    /**
     * True selects the _SINGLE_INTERVAL key; both keys are filled from the same params.
     */
    public static String getTranslationOvernightTimerDayMaxEntry(boolean isSingleInterveral, Object... params) {
        Translations maxTime;
        if (isSingleInterveral) {
            maxTime = Translations.OVERNIGHT_TIMER_DAY_MAX_ENTRY_SINGLE_INTERVAL;
        } else {
            maxTime = Translations.OVERNIGHT_TIMER_DAY_MAX_ENTRY;
        }
        return getTranslation(maxTime, params);
    }

    public static String getTranslationOvernightTimerDayMaxEntries(boolean isSingleInterveral, Object... params) {
        Translations maxTime;
        if (isSingleInterveral) {
            maxTime = Translations.OVERNIGHT_TIMER_DAY_MAX_ENTRIES_SINGLE_INTERVAL;
        } else {
            maxTime = Translations.OVERNIGHT_TIMER_DAY_MAX_ENTRIES;
        }
        return getTranslation(maxTime, params);
    }

    /**
     * With DefaultTranslationProvider this does nothing, since its clearCache is empty.
     */
    public static void clearCache(){
        AppUI.instance().getTranslationsProvider().clearCache();
    }
}
