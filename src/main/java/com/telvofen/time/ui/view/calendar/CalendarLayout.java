/*
 * Lays out a month as up to seven inflated rows named calendar_row_0 to calendar_row_6, each
 * holding cells calendarItem0 to calendarItem6. updateLayout gets the month's items from
 * CalendarService, and populateLayout shows only the needed rows. It binds each cell to a date,
 * registers it by date and colours the day numbers and today's cell. updateData works only on
 * cells registered this way, so it must follow updateLayout. updateCurrentDay moves the today
 * highlight once the real date has changed.
 */
package com.telvofen.time.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.core.utils.SettingsUtils;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.event.SelectedDateEvent;
import com.telvofen.time.ui.model.DailyTotal;
import com.telvofen.time.ui.utils.ThemeColorsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

public class CalendarLayout extends LinearLayout {

	private CalendarService calendarController;
	/**
	 * Number of rows counted as visible from row 0 upward. It starts at 7, and populateLayout then
	 * only toggles the rows between the old count and the new one.
	 */
	private int rows = 7;
	/**
	 * The last map given to updateData, kept so updateData(int) can redraw with another mode.
	 */
	private Map<LocalDate, DailyTotal> pageData;
	/**
	 * Cells of the current grid keyed by date. The map is rebuilt on every populate and used to
	 * find stats targets and today's cell.
	 */
	private Map<LocalDate, CalendarCellView> cells;

	private IDeviceInfo deviceInfo;
	private LocalDate localDate = LocalDate.now();
	/**
	 * The date that currently carries the today highlight. updateCurrentDay compares it with the
	 * real date.
	 */
	private LocalDate currentDate = LocalDate.now();

	public CalendarLayout(Context context) {
		super(context);
		init(context);
	}

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void updateLayout(LocalDate date) {
		localDate = date;
		List<CalendarItem> dates = calendarController.getMonthDates(date.toDate(), SettingsService.getStartDayOfWeek(), !deviceInfo.isDualPanel());
		populateLayout(dates);
	}

	public LocalDate getDate() {
		return localDate;
	}

	private void init(Context context) {
		deviceInfo = DeviceUtils.getInstance();
		this.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater.from(context).inflate(R.layout.layout_calendar_month, this);
		calendarController = new CalendarService();
		cells = new HashMap<LocalDate, CalendarCellView>();
	}

	/**
	 * Every registered cell is cleared first, so dates missing from the new map show no stale
	 * stats. Map entries with no cell in the grid are skipped.
	 */
	public void updateData(Map<LocalDate, DailyTotal> pageData, int billableTimeMode) {
		this.pageData = pageData;

		// clear
		for (Map.Entry<LocalDate, CalendarCellView> entry : cells.entrySet()) {
			entry.getValue().clear();
		}

		// and update if we have data
		for (Map.Entry<LocalDate, DailyTotal> entry : pageData.entrySet()) {
			CalendarCellView cell = this.cells.get(entry.getKey());
			if (cell != null) {
				DailyTotal dailyTotal = entry.getValue();
				cell.setStatsData(dailyTotal.getTotal(), billableTimeMode);
				cell.showStats(true);
			}
		}
	}

	/**
	 * Reuses the stored map, so this needs an earlier call with a map.
	 */
	public void updateData(int billableTimeMode) {
		updateData(pageData, billableTimeMode);
	}

	private void populateLayout(List<CalendarItem> items) {
		Resources r = getContext().getResources();

		// For example, 35 items give 5 rows and 42 give 6. Rounding up keeps a partial last week
		// in its own row.
		final int numberOfRows = (int) Math.ceil(items.size() / 7.);

		cells.clear();

		// show or hide rows so that their count matches the number of weeks
		if (numberOfRows < rows) {
			// rows is decremented before the lookup because the last visible row has index rows -
			// 1. Going from 7 to 5 hides rows 6 and 5.
			while (rows != numberOfRows) {
				rows--;
				int rowId = r.getIdentifier("calendar_row_" + rows, "id", getContext().getPackageName());
				View rowView = findViewById(rowId);
				rowView.setVisibility(View.GONE);
			}
		} else if (numberOfRows > rows) {
			// Here the lookup comes before the increment. Going from 5 to 6 shows row 5.
			while (rows != numberOfRows) {
				int rowId = r.getIdentifier("calendar_row_" + rows, "id", getContext().getPackageName());
				View rowView = findViewById(rowId);
				rowView.setVisibility(View.VISIBLE);
				rows++;
			}
		}

		// On a single panel, when needAdditionalWeek holds, the row just after the last week is
		// made INVISIBLE so it still takes space, and the rows after it are GONE. Otherwise only
		// that row is hidden.
		if(!deviceInfo.isDualPanel() && calendarController.needAdditionalWeek(items)) {
			int rowId = r.getIdentifier("calendar_row_" + numberOfRows, "id", getContext().getPackageName());
			View rowView = findViewById(rowId);
			rowView.setVisibility(View.INVISIBLE);
			for(int i = numberOfRows + 1; i < 7; i++) {
				rowId = r.getIdentifier("calendar_row_" + i, "id", getContext().getPackageName());
				rowView = findViewById(rowId);
				rowView.setVisibility(View.GONE);
			}
		} else {
			int rowId = r.getIdentifier("calendar_row_" + numberOfRows, "id", getContext().getPackageName());
			View rowView = findViewById(rowId);
			rowView.setVisibility(View.GONE);
		}

		View rowView = null;

		boolean foundCurrent = false;
		boolean foundNext = false;
		for (int i = 0; i < items.size(); i++) {
			final CalendarItem item = items.get(i);
			int row = i % 7;
			if (row == 0) {
				// This runs only when i is a multiple of 7, so rounding up gives exactly i / 7.
				// For example, i = 14 selects calendar_row_2.
				int rowId = r.getIdentifier("calendar_row_" + (int) Math.ceil(i / 7.), "id", getContext().getPackageName());
				rowView = findViewById(rowId);
			}

			if (!foundCurrent && item.getMonthType() == CalendarItem.MonthType.CURRENT) {
				foundCurrent = true;
			}

			if (!foundNext && (item.getMonthType() == CalendarItem.MonthType.NEXT || row == 6) && item.getMonthType() == CalendarItem.MonthType.NEXT) {
				foundNext = true;
			}

			// row is the position within the week (i % 7) and picks calendarItem0 to calendarItem6
			// inside the current row view.
			final CalendarCellView cell = (CalendarCellView) rowView.findViewById(r.getIdentifier("calendarItem" + row, "id", getContext().getPackageName()));
			cell.setDate(item.getYear(), item.getMonth(), item.getDay());

            if (deviceInfo.isDualPanel()) {
                cell.setBackground(R.drawable.days_divider);
            } else {
                cell.setDayTextBackground(R.drawable.small_calendar_day_bg);
            }

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The date is read when the click happens, so the event carries whatever date
					// the cell was last bound to.
					EventBus.getDefault().post(new SelectedDateEvent(1, cell.getDate()));
				}
			});

            // set default "empty" state
			cell.clear();

			// Each date occurs once in a month list, so every cell gets its own key.
			this.cells.put(cell.getDate(), cell);

			boolean inInvalidMonth = item.getMonthType() == CalendarItem.MonthType.PREVIOUS || item.getMonthType() == CalendarItem.MonthType.NEXT;

			// Only days of the displayed month for which isDateOutsideLimitScopes returns 0 get
			// the normal or weekend colour. Padding days and out-of-limit days get the invalid
			// colour.
			if (!inInvalidMonth && SettingsUtils.isDateOutsideLimitScopes(cell.getDate()) == 0) {
				if (isHoliday(item)) {
					cell.setDayColor(r.getColor(R.color.calendar_day_holiday));
				} else {
					cell.setDayColor(r.getColor(android.R.color.black));
				}
			} else {
				cell.setDayColor(r.getColor(R.color.calendar_day_invalid));
			}
		}

		// Called after the loop, so today's cell is already in the map.
		updateToday(r);
	}

	/**
	 * Joda's ISO day of week runs from Monday = 1 to Sunday = 7, so 6 and 7 mean Saturday and
	 * Sunday.
	 */
	private static boolean isHoliday(CalendarItem item) {
		LocalDate localDate = new LocalDate(item.getYear(), item.getMonth(), item.getDay());
		int day = localDate.dayOfWeek().get();

		return (day == 6) || (day == 7);
	}

	private static boolean isHoliday(LocalDate date) {
		int day = date.dayOfWeek().get();

		return (day == 6) || (day == 7);
	}

	/**
	 * Does nothing until the real date differs from the highlighted one. It then restores the old
	 * today cell's background and day colour, stores the new date and highlights it.
	 */
	public void updateCurrentDay() {
		LocalDate actualCurrentDate = LocalDate.now();
		
		if (!this.currentDate.isEqual(actualCurrentDate)) {

			Resources r = getContext().getResources();
			if (this.cells.get(currentDate) != null) {
				CalendarCellView prevCell = this.cells.get(currentDate);

				if (deviceInfo.isDualPanel()) {
					prevCell.setBackground(R.drawable.days_divider);
				} else {
					prevCell.setDayTextBackground(R.drawable.small_calendar_day_bg);
				}

				boolean inAcceptableScope = true;
				// The scope test compares only the month of year against the displayed month, not
				// the year.
				if (prevCell.getDate().getMonthOfYear() < this.localDate.getMonthOfYear()
						|| prevCell.getDate().getMonthOfYear() > localDate.getMonthOfYear()) {
					inAcceptableScope = false;
				}

				inAcceptableScope = inAcceptableScope && SettingsUtils.isDateOutsideLimitScopes(prevCell.getDate()) == 0;

				if (inAcceptableScope) {
					if (isHoliday(prevCell.getDate())) {
						prevCell.setDayColor(r.getColor(R.color.calendar_day_holiday));
					} else {
						prevCell.setDayColor(r.getColor(android.R.color.black));
					}
				} else {
					prevCell.setDayColor(r.getColor(R.color.calendar_day_invalid));
				}

			}

			this.currentDate = actualCurrentDate;
			updateToday(r);
		}
	}

	/**
	 * If today is not in the grid, nothing changes. On a single panel, an in-scope weekday gets
	 * white text on the today background, a weekend day gets the holiday colour, and an
	 * out-of-scope day gets the invalid colour. On a dual panel, today gets the large background
	 * and the accent colour without a scope check.
	 */
	private void updateToday(Resources r) {
		if (this.cells.get(currentDate) != null) {
			CalendarCellView currentCell = this.cells.get(currentDate);
            if (!deviceInfo.isDualPanel()) {
                currentCell.setDayTextBackground(R.drawable.small_calendar_today_bg);
				boolean inAcceptableScope =  true;
				if (currentDate.getMonthOfYear() < this.localDate.getMonthOfYear()
						|| currentDate.getMonthOfYear() > localDate.getMonthOfYear()) {
					inAcceptableScope = false;
				}

				inAcceptableScope = inAcceptableScope && SettingsUtils.isDateOutsideLimitScopes(currentDate) == 0;

					if (inAcceptableScope) {
						if (isHoliday(currentDate)) {
							currentCell.setDayColor(r.getColor(R.color.calendar_day_holiday));
						} else {
							currentCell.setDayColor(r.getColor(android.R.color.white));
						}
					} else {
						currentCell.setDayColor(r.getColor(R.color.calendar_day_invalid));
					}
            } else {
                currentCell.setBackground(R.drawable.large_calendar_today_bg);
				currentCell.setDayColor(ThemeColorsManager.getColorAccent());
            }
		}
	}
}
