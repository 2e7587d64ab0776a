/*
 * Settings of a statistic widget: period, background color and data category, stored as plain
 * ints. Its public getters, setters and no-argument constructor let Jackson convert it to and from
 * JSON in WidgetDataManager.
 */
package com.telvofen.time.widget.model;

public class StatisticWidgetInfo extends BaseWidgetInfo {

    /**
     * Period codes 0 to 2 double as the period list indexes in the settings screen.
     */
    public static final int STATISTIC_PERIOD_TODAY = 0;
    public static final int STATISTIC_PERIOD_WEEK = 1;
    public static final int STATISTIC_PERIOD_MONTH = 2;

    /**
     * Category codes 0 and 1 double as the data category list indexes.
     */
    public static final int STATISTIC_CATEGORY_RELEASE = 0;
    public static final int STATISTIC_CATEGORY_BILLABLE = 1;

    private int period;
    private int background;
    private int dataCategory;

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public int getDataCategory() {
        return dataCategory;
    }

    public void setDataCategory(int dataCategory) {
        this.dataCategory = dataCategory;
    }

    /**
     * Returns the today period, widget id 0, background 0 and category 0.
     */
    public static StatisticWidgetInfo getDefault() {
        StatisticWidgetInfo currentWeekWidget =
                new StatisticWidgetInfo();
        currentWeekWidget.setPeriod(StatisticWidgetInfo.STATISTIC_PERIOD_TODAY);
        currentWeekWidget.setWidgetId(0);
        currentWeekWidget.setBackground(0);
        currentWeekWidget.setDataCategory(0);
        return currentWeekWidget;
    }

}
