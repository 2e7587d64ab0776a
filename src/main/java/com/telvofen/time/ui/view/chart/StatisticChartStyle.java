package com.telvofen.time.ui.view.chart;

/**
 *
 * Statistic chart UI attributes holder
 */
public class StatisticChartStyle {
    //Margin bottom of info block, in the size of chart
    public int chartInfoMargin;
}
