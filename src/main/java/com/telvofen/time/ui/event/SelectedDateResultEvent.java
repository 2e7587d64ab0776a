/*
 * Carries, under a code, a list of entries, a map from dates to totals and one date, each stored
 * as passed and not copied.
 */
package com.telvofen.time.ui.event;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.ui.model.Total;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class SelectedDateResultEvent extends CodeEvent {

    private final Map<LocalDate, Total> mDateAmounts;
    private final LocalDate mDate;
    private final List<Entry> mEntries;

    /**
     * Arguments come in the order entries, map, date, unlike the field order; none is checked for
     * null.
     */
    public SelectedDateResultEvent(int code, List<Entry> entry, Map<LocalDate, Total> dateAmounts, LocalDate date) {
        super(code);
        mEntries = entry;
        mDateAmounts = dateAmounts;
        mDate = date;
    }

    public Map<LocalDate, Total> getDateAmounts() {
        return mDateAmounts;
    }

    public LocalDate getDate() {
        return mDate;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }
}
