/*
 * Adapts each static SettingsService getter to the matching ITimeSettings method, so code such as
 * EntryFutureLimitProvider can take settings as an instance. Every call reads the current setting;
 * nothing is stored here.
 */
package com.telvofen.time.core.settings;

public class SettingsServiceWrapper implements ITimeSettings {
    @Override
    public boolean isNoNarrExpcode() {
        return SettingsService.isNoNarrExpcode();
    }

    @Override
    public int createBillableFutureLimit() {
        return SettingsService.createBillableFutureLimit();
    }

    @Override
    public int entryPastLimit() {
        return SettingsService.getEntryPastLimit();
    }

    @Override
    public int entryFutureLimit() {
        return SettingsService.getEntryFutureLimit();
    }

    @Override
    public int dayMaxHours() {
        return SettingsService.getDayMaxHours();
    }
}
