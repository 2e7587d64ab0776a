/*
 * Looks up display text in the app's Android string resources, keyed by a lowercased name, and
 * builds month names with Joda-Time. The Context is held weakly, so once it has been collected
 * every lookup returns UNKNOWN_LABEL.
 */
package com.telvofen.time.core.translations;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DefaultTranslationProvider implements TranslationsProvider {

    protected WeakReference<Context> contextRef;
    public static final String UNKNOWN_LABEL = "<UNKNOWN>";

    public DefaultTranslationProvider(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public String getTranslation(Translations trans) {
        return getTranslation(trans.name());
    }

    @Override
    public String getMonthTranslation(int month) {
        // The year and day only make a valid date. A month outside 1–12 makes LocalDate throw.
        LocalDate date = new LocalDate(2010, month, 1);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM");
        return fmt.print(date);
    }

    @Override
    public String getUserFieldTranslation(int userField) {
        // For example, userField 3 becomes ENTRY_USERFIELD3_CAPTION. valueOf throws if no such
        // constant exists.
        return getTranslation(Translations.valueOf("ENTRY_USERFIELD" + userField + "_CAPTION"));
    }

    @Override
    public String getShortMonthTranslation(int month) {
        LocalDate date = new LocalDate(2010, month, 1);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM");
        return fmt.print(date);
    }

    @Override
    public String getTranslation(String trans) {
        if(contextRef.get() == null){
            return UNKNOWN_LABEL;
        }
        String transName = trans.toLowerCase(Locale.US);
        @SuppressWarnings("static-access")
        int id = contextRef.get().getResources().getIdentifier(transName, "string", contextRef.get().getPackageName());
        // getIdentifier returns 0 when no string resource has that name.
        if (id <= 0) {
            return UNKNOWN_LABEL;
        } else {
            return (String) contextRef.get().getResources().getText(id);
        }
    }

    @Override
    public void clearCache() {
    }
}
