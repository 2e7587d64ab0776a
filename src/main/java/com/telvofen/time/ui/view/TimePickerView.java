package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import org.joda.time.LocalTime;

/**
 * Picks a time of day (hour and minute wheels), optionally between a first and a last time. The
 * listener is told of each time the user picks, and of each time that setTime or resetAdapter moves
 * the wheels to.
 */
public class TimePickerView extends LinearLayout {

    public interface OnTimeChanged {
        void onTimeChanged(LocalTime time);
    }

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private LocalTime minTime;
    private LocalTime maxTime;
    private OnTimeChanged onTimeChanged;

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hourPicker = new NumberPicker(context);
        minutePicker = new NumberPicker(context);
        // Two digits on both wheels, e.g. 9 shows as 09.
        NumberPicker.Formatter twoDigits = value -> String.format("%02d", value);
        hourPicker.setFormatter(twoDigits);
        minutePicker.setFormatter(twoDigits);
        addView(hourPicker);
        addView(minutePicker);
        hourPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
            // the minutes open to the new hour can differ at the first and last hour
            updateRanges();
            notifyChanged();
        });
        minutePicker.setOnValueChangedListener((picker, oldValue, newValue) -> notifyChanged());
        // Gives the wheels their full ranges; no listener is set yet, so nothing is notified.
        resetAdapter(null, null);
    }

    public void setup(LocalTime time, OnTimeChanged listener) {
        onTimeChanged = listener;
        setTime(time);
    }

    /**
     * Limits the times offered to those from min to max (null: no limit that way); a time shown
     * outside them moves to the nearest one.
     */
    public void resetAdapter(LocalTime min, LocalTime max) {
        minTime = min;
        maxTime = max;
        // Moves the shown time inside the new limits.
        setTime(getTime());
    }

    public LocalTime getTime() {
        return new LocalTime(hourPicker.getValue(), minutePicker.getValue());
    }

    public void setTime(LocalTime time) {
        LocalTime shown = getTime();
        // The wheels show no seconds, so they are dropped from the first time, e.g. 09:15:30
        // becomes 09:15; otherwise 09:15 would lie before it.
        LocalTime first = minTime != null ? minTime.withSecondOfMinute(0).withMillisOfSecond(0) : null;
        if (first != null && time.isBefore(first)) time = first;
        if (maxTime != null && time.isAfter(maxTime)) time = maxTime;
        // The full hour range comes first, because NumberPicker.setValue keeps a value inside the
        // current range and an older range could cut the new hour.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(time.getHourOfDay());
        // Minute ranges depend on the hour, so they are set after the hour and before the minute.
        updateRanges();
        minutePicker.setValue(time.getMinuteOfHour());
        // Only a change of the shown time is reported.
        if (!getTime().isEqual(shown)) {
            notifyChanged();
        }
    }

    private void updateRanges() {
        // Hours outside the limits are not offered; the first and last hour may offer fewer
        // minutes.
        hourPicker.setMinValue(minTime != null ? minTime.getHourOfDay() : 0);
        hourPicker.setMaxValue(maxTime != null ? maxTime.getHourOfDay() : 23);
        int hour = hourPicker.getValue();
        minutePicker.setMinValue(minTime != null && hour == minTime.getHourOfDay() ? minTime.getMinuteOfHour() : 0);
        minutePicker.setMaxValue(maxTime != null && hour == maxTime.getHourOfDay() ? maxTime.getMinuteOfHour() : 59);
    }

    private void notifyChanged() {
        if (onTimeChanged != null) {
            onTimeChanged.onTimeChanged(getTime());
        }
    }
}
