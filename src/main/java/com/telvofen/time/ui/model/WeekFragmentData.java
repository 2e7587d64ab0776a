/*
 * Adds an ordered list of DailyTotal values to the inherited statistic pages, without the date
 * keys CalendarFragmentData uses.
 */
package com.telvofen.time.ui.model;

import java.util.List;

public class WeekFragmentData extends StatisticBasedData{

    protected List<DailyTotal> dailyTotals;

    public List<DailyTotal> getDailyTotals() {
        return dailyTotals;
    }

    public void setDailyTotals(List<DailyTotal> dailyTotals) {
        this.dailyTotals = dailyTotals;
    }

}
