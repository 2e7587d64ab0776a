/*
 * Classifies a date against the entry window set in SettingsService: -1 if it falls before today
 * minus the past limit, 1 if after today plus the future limit, else 0, so both end days count as
 * inside.
 */
package com.telvofen.time.core.utils;

import com.telvofen.time.core.settings.SettingsService;

import org.joda.time.LocalDate;

public class SettingsUtils {

    public static int isDateOutsideLimitScopes(LocalDate dateToCheck) {
        LocalDate start = LocalDate.now().minusDays(SettingsService.getEntryPastLimit());
        LocalDate end = LocalDate.now().plusDays(SettingsService.getEntryFutureLimit());

        if (dateToCheck.isBefore(start)) {
            return -1;
        } else if (dateToCheck.isAfter(end)) {
            return 1;
        }

        return 0;
    }

}
