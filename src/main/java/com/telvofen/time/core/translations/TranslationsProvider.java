/*
 * Contract for getting translated text by name or key, month names, user-field captions, and cache
 * clearing.
 */
package com.telvofen.time.core.translations;

public interface TranslationsProvider {
    String getTranslation(String trans);

    String getMonthTranslation(int day);

    String getUserFieldTranslation(int userField);

    String getShortMonthTranslation(int day);

    String getTranslation(Translations trans);

    void clearCache();
}
