package com.telvofen.time.ui.event;

import org.joda.time.LocalDate;

/**
 * Event that holds a date. Used to pass a date and track when the date is set (and from where).
 */
public class SelectedDateEvent extends CodeEvent {

    private LocalDate localDate;

    /**
     * Codes telling where the date was set, so receivers can ignore their own changes.
     */
    public static final int HEADER_DATE = 0;
    public static final int CELL_CLICKED_DATE = 1;
    public static final int CURRENT_DAY_MENU = 2;
    public static final int CALENDAR_MONTH = 3;
    public static final int SYNCHRONIZATION = 4;


    public SelectedDateEvent(int code, LocalDate localDate) {
        super(code);
        this.localDate = localDate;
    }

    public LocalDate getDate() {
        return localDate;
    }
}
