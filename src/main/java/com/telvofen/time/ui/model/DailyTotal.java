package com.telvofen.time.ui.model;

import org.joda.time.LocalDate;

/**
 * The totals of one work day. A day without entries keeps an empty total.
 */
public class DailyTotal {
    private LocalDate date;
    /**
     * Starts as an empty Total, so getTotal is never null until setTotal(null) is called.
     */
    private Total total = new Total();

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public Total getTotal() {
        return total;
    }

    public void setTotal(Total total) {
        this.total = total;
    }
}
