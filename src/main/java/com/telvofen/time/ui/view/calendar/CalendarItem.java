package com.telvofen.time.ui.view.calendar;

/**
 * One cell of the month grid: a day (month 1-based) and whether it belongs to the shown month or
 * to the month before or after it.
 */
public class CalendarItem {

    public enum MonthType {
        PREVIOUS, CURRENT, NEXT
    }

    private int day;
    private int month;
    private int year;
    private MonthType monthType;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public MonthType getMonthType() {
        return monthType;
    }

    public void setMonthType(MonthType monthType) {
        this.monthType = monthType;
    }
}
