package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.telvofen.time.ui.R;

import org.joda.time.LocalDate;

/**
 * Picks a date, optionally within a number of days before and after a given date (-1: no limit
 * that way). The listener is told of each date the user picks.
 */
public class DatePickerView extends FrameLayout {

    public interface OnDateChanged {
        void onDateChanged(LocalDate date);
    }

    private final DatePicker datePicker;
    private OnDateChanged onDateChanged;

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        datePicker = (DatePicker) LayoutInflater.from(context).inflate(R.layout.entry_view_date_picker, this, false);
        addView(datePicker);
    }

    public DatePickerView(Context context, int pastLimit, int futureLimit, LocalDate currentDate) {
        this(context, (AttributeSet) null);
        // A null current date means today.
        setup(pastLimit, futureLimit, currentDate != null ? currentDate : LocalDate.now(), null);
    }

    /**
     * Shows the date, with the days before and after it that may be picked (-1: no limit).
     */
    public void setup(int pastDays, int futureDays, LocalDate date, OnDateChanged listener) {
        // Limits count from the shown date, e.g. pastDays 7 and futureDays 2 on 10 May allow 3 May
        // to 12 May; a negative count leaves that side open.
        setLimits(pastDays >= 0 ? date.minusDays(pastDays) : null, futureDays >= 0 ? date.plusDays(futureDays) : null);
        onDateChanged = listener;
        // DatePicker months run 0 to 11 and Joda's 1 to 12, so March is 3 here and 2 in the
        // picker; the listener adds the 1 back.
        datePicker.init(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth(),
                (view, year, month, day) -> {
                    if (onDateChanged != null) {
                        onDateChanged.onDateChanged(new LocalDate(year, month + 1, day));
                    }
                });
    }

    /**
     * Shows the start date; it and the given number of days after it may be picked.
     */
    public void setupIntervalInPast(LocalDate start, int days, OnDateChanged listener) {
        // A past limit of 0 makes the start itself the earliest date that can be picked.
        setup(0, days, start, listener);
    }

    /**
     * Limits are the start of the day in the default time zone, in milliseconds.
     */
    private void setLimits(LocalDate min, LocalDate max) {
        // a new minimum may lie after the old maximum, so both are cleared first
        datePicker.setMinDate(new LocalDate(1900, 1, 1).toDateTimeAtStartOfDay().getMillis());
        datePicker.setMaxDate(new LocalDate(2100, 12, 31).toDateTimeAtStartOfDay().getMillis());
        // an unset day limit is Integer.MAX_VALUE days, beyond the years the picker can show
        if (min != null && min.getYear() > 1900) datePicker.setMinDate(min.toDateTimeAtStartOfDay().getMillis());
        if (max != null && max.getYear() < 2100) datePicker.setMaxDate(max.toDateTimeAtStartOfDay().getMillis());
    }

    public void setDate(LocalDate date) {
        datePicker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
    }

    public LocalDate getSelectedDate() {
        // The picker's month is 0-based, hence the + 1.
        return new LocalDate(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
    }
}
