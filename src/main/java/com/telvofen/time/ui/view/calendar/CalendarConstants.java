package com.telvofen.time.ui.view.calendar;

/**
 * Calendar tables for the month grid.
 */
public final class CalendarConstants {

    /**
     * Days of each month, January first (0-based index); February has 28, the caller adds the leap
     * day.
     */
    public static final int[] DAYS_OF_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private CalendarConstants() {
    }
}
