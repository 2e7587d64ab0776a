/*
 * Base holder for a list of statistic chart pages; CalendarFragmentData and WeekFragmentData
 * extend it and add their own per-day totals next to the protected list.
 */
package com.telvofen.time.ui.model;

import com.telvofen.time.ui.view.chart.StatisticChartView;

import java.util.List;

public class StatisticBasedData {

    protected List<StatisticChartView.StatisticPageData> statisticPageData;

    public List<StatisticChartView.StatisticPageData> getStatisticPageData() {
        return statisticPageData;
    }

    public void setStatisticPageData(List<StatisticChartView.StatisticPageData> statisticPageData) {
        this.statisticPageData = statisticPageData;
    }
}
