/*
 * Builds the flat list of CalendarItems for a month grid. It adds the previous month's last days
 * so the 1st falls under the startDay column, then every day of the month, then next-month days
 * until the list fills whole weeks. Day counts come from CalendarConstants.DAYS_OF_MONTH, indexed
 * by zero-based month, with February corrected in leap years. The date of the last request is
 * stored, so getNext and getPrevious step one month from it.
 */
package com.telvofen.time.ui.view.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarService {

	private Date date = new Date();

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<CalendarItem> getNext(int startDay) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(this.date);
		cal.add(Calendar.MONTH, 1);

		return getMonthDates(cal.getTime(), startDay);
	}

	public List<CalendarItem> getPrevious(int startDay) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(this.date);
		cal.add(Calendar.MONTH, -1);

		return getMonthDates(cal.getTime(), startDay);
	}

	public List<CalendarItem> getMonthDates(Date date, int startDay) {
		return getMonthDates(date, startDay, false);
	}

	public List<CalendarItem> getMonthDates(Date date, int startDay, boolean hideExtraDates) {
		// Overwrites the stored date, so getNext and getPrevious are relative to the most recent
		// request.
		this.date = date;
		List<CalendarItem> dates = new ArrayList<CalendarItem>();

		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(date);

		// month is 1-based here, while getNumberOfDaysOfMonth and the prev and next fields are
		// zero-based. That is why month - 1 and + 1 appear throughout.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);

		int numberOfDays = getNumberOfDaysOfMonth(month - 1);

		GregorianCalendar gc = new GregorianCalendar(year, month - 1, 1);

		int prevMonth = 0;
		int prevYear = 0;

		int nextMonth = 0;
		int nextYear = 0;

		int prevNumberOfDays = 0;
		// December (zero-based 11) has November of the same year before it and January of the next
		// year after it. January has December of the previous year before it.
		if (month - 1 == 11) {
			prevMonth = month - 2;
			prevYear = year;
			nextMonth = 0;
			nextYear = year + 1;
			prevNumberOfDays = getNumberOfDaysOfMonth(prevMonth);
		} else if (month - 1 == 0) {
			prevMonth = 11;
			prevYear = year - 1;
			nextMonth = 1;
			nextYear = year;
			prevNumberOfDays = getNumberOfDaysOfMonth(prevMonth);
		} else {
			prevMonth = month - 2;
			prevYear = year;
			nextMonth = month;
			nextYear = year;
			prevNumberOfDays = getNumberOfDaysOfMonth(prevMonth);
		}

		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and startDay uses the same numbering.
		// If the 1st is a Wednesday (4) and weeks start on Monday (2), (4 - 2 + 7) % 7 = 2 leading
		// days.
		int offset = (gc.get(Calendar.DAY_OF_WEEK) - startDay + 7) % 7;

		// check for leap year
		if (gc.isLeapYear(gc.get(Calendar.YEAR))) {
			if (month == 2) {
				++numberOfDays; // leap year

			} else if (month == 3) {
				++prevNumberOfDays; // leap year
			}
		}

		// add the days from the last month to match first of the month day of
		// the week;

		for (int offsetCount = 0; offsetCount < offset; offsetCount++) {
			CalendarItem item = new CalendarItem();
			// With a 31-day previous month and an offset of 2, the leading days are 30 and 31.
			item.setDay((prevNumberOfDays - offset + 1) + offsetCount);
			item.setMonth(prevMonth + 1);
			item.setYear(prevYear);
			item.setMonthType(CalendarItem.MonthType.PREVIOUS);

			dates.add(item);
		}

		// add the days of the month
		for (int day = 1; day <= numberOfDays; day++) {
			CalendarItem item = new CalendarItem();
			item.setDay(day);
			item.setMonth(month);
			item.setYear(year);
			item.setMonthType(CalendarItem.MonthType.CURRENT);
			dates.add(item);
		}

		int tempDays = 0;
		// The loop continues until the size is a multiple of 7. For a size of 33, days 1 and 2 are
		// added and the list reaches 35. A full last week adds nothing.
		while ((dates.size() % 7) > tempDays) {
			tempDays++;
			CalendarItem item = new CalendarItem();
			item.setDay(tempDays);
			item.setMonth(nextMonth + 1);
			item.setYear(nextYear);
			item.setMonthType(CalendarItem.MonthType.NEXT);

			dates.add(item);
		}

		return dates;
	}

	/**
	 * True when either of the last two items belongs to the displayed month, meaning fewer than
	 * two next-month days trail it. The list needs at least two items.
	 */
	public boolean needAdditionalWeek(List<CalendarItem> dates) {
		return dates.get(dates.size() - 1).getMonthType() == CalendarItem.MonthType.CURRENT ||
				dates.get(dates.size()-2).getMonthType() == CalendarItem.MonthType.CURRENT;
	}

	private int getNumberOfDaysOfMonth(int month) {
		return CalendarConstants.DAYS_OF_MONTH[month];
	}
}
