package com.telvofen.time.ui.event;

/**
 * Posted when the statistic pager settles on another page; the page index is the data category
 * the timesheet and dashboard show (0 = release status, 1 = billable type). The first subscriber
 * that handles it marks it processed.
 */
public class StatisticViewSwipeEvent {

    private final int category;
    private boolean processed;

    public StatisticViewSwipeEvent(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
}
