/*
 * Adds a map from LocalDate to DailyTotal alongside the statistic pages inherited from
 * StatisticBasedData.
 */
package com.telvofen.time.ui.model;

import java.util.Map;

import org.joda.time.LocalDate;

public class CalendarFragmentData extends StatisticBasedData {

    private Map<LocalDate, DailyTotal> totals;

    public Map<LocalDate, DailyTotal> getTotals() {
        return totals;
    }

    public void setTotals(Map<LocalDate, DailyTotal> totals) {
        this.totals = totals;
    }

}
