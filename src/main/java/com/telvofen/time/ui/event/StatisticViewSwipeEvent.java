package com.telvofen.time.ui.event;

/**
 * Posted when the statistic chart settles on another page; the page is the data category shown.
 */
public class StatisticViewSwipeEvent {

    private final int category;
    /**
     * Starts false and stays mutable, so handlers of the same posted instance can mark it as
     * handled.
     */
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
