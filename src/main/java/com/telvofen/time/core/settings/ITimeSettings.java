/*
 * Time-entry settings as an interface; SettingsServiceWrapper backs it with the static
 * SettingsService getters.
 */
package com.telvofen.time.core.settings;

public interface ITimeSettings {
    boolean isNoNarrExpcode();
    int createBillableFutureLimit();
    int entryPastLimit();
    int entryFutureLimit();
    int dayMaxHours();
}
