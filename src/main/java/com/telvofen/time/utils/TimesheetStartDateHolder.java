/*
 * Holds one shared start date in an eagerly created singleton; it defaults to the date at class
 * initialization, and the setter rejects null with a NullPointerException.
 */
package com.telvofen.time.utils;

import org.joda.time.LocalDate;

public class TimesheetStartDateHolder {

    private LocalDate startDate;

    private TimesheetStartDateHolder() {
        startDate = LocalDate.now();
    }

    public static final TimesheetStartDateHolder HOLDER = new TimesheetStartDateHolder();

    public void setStartDate(LocalDate startDate) {
        if (startDate == null) {
            throw new NullPointerException();
        }
        this.startDate = startDate;
    }

    public LocalDate getStartDate() {
        return startDate;
    }
}
