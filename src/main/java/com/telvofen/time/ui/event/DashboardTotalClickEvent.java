/*
 * A code event whose code names the dashboard total: month 0, week 1, day 2.
 */
package com.telvofen.time.ui.event;

public class DashboardTotalClickEvent extends CodeEvent {

    public static final int TOTAL_MONTH = 0;
    public static final int TOTAL_WEEK = 1;
    public static final int TOTAL_DAY = 2;

    public DashboardTotalClickEvent(int code) {
        super(code);
    }

}
