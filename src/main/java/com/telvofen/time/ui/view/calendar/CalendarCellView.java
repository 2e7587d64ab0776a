/*
 * Shows one day cell of a month grid: a day number, a line chart and, only if the inflated layout
 * has a numbers container, three value labels. Both constructors inflate the layout first, so the
 * setters can use the child views. setDate labels the cell and stores its date. setStatsData feeds
 * the chart and colours the labels, and clear hides the chart and blanks the labels again.
 */
package com.telvofen.time.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.model.Total;
import com.telvofen.time.ui.view.chart.LinechartView;

import org.joda.time.LocalDate;

public class CalendarCellView extends LinearLayout {

	private TextView dayTv;
	private Resources r;
	private LocalDate date;

	private TextView convertedTv;
	private TextView releasedTv;
	private TextView unreleasedTv;

	private View mainView;
	private LinechartView chart;

    /**
     * True only when the inflated layout contains the numbers container. The three value TextViews
     * stay null otherwise, so every access to them checks this flag.
     */
    private boolean numbersAvailable;

	public CalendarCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CalendarCellView(Context context) {
		super(context);
		initView();
	}

	public void setDate(int year, int month, int day) {
		dayTv.setText(String.valueOf(day));
		this.date = new LocalDate(year, month, day);
	}

	public LocalDate getDate() {
		return this.date;
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without attaching and then added by hand, so mainView holds the
		// inflated root and setBackground styles it rather than this LinearLayout.
		View view = inflater.inflate(R.layout.view_calendar_cell, this, false);

		this.dayTv = (TextView) view.findViewById(R.id.calendar_day);
		this.chart = (LinechartView) view.findViewById(R.id.chart);

        if (view.findViewById(R.id.numbers) != null) {
            numbersAvailable = true;
            this.convertedTv = (TextView) view.findViewById(R.id.converted);
            this.releasedTv = (TextView) view.findViewById(R.id.released);
            this.unreleasedTv = (TextView) view.findViewById(R.id.unreleased);
        }

		this.mainView = view;

		this.setClickable(true);
		this.addView(view);

		r = getContext().getResources();
	}

	public void setDayColor(int color) {
		dayTv.setTextColor(color);
	}

	/**
	 * Passing false makes the chart INVISIBLE, not GONE, so the cell keeps its layout space.
	 */
	public void showStats(boolean visible) {
        setViewVisibility(!visible, chart);
	}

    private static void setViewVisibility(boolean gone, View view) {
        if (gone) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setDayTextBackground(int resource) {
        dayTv.setBackgroundResource(resource);
    }

	public void setBackground(int resource) {
        mainView.setBackgroundResource(resource);
	}

    /**
     * When billableTimeMode is 1, the three slots take the billable, nonbillable and probono
     * totals and the billable palette. Any other value keeps the released categories. Each value
     * is divided by 3600, so 5400 becomes 1.5. The captured total always goes in the fourth slot.
     */
    public void setStatsData(Total stats, int billableTimeMode) {
        long unreleased = stats.getUnreleased();
        long released = stats.getReleased();
        long converted = stats.getConverted();
        if (billableTimeMode == 1) {
            unreleased = stats.getBillable();
            released = stats.getNonbillable();
            converted = stats.getProbono();
            chart.setColors(LinechartView.CATEGORY_BILLABLE_COLORS);
        } else {
            chart.setColors(LinechartView.CATEGORY_RELEASE_COLORS);
        }
        float secondsUnreleased = unreleased / 3600f;
        float secondsReleased = released / 3600f;
        float secondsConverted = converted / 3600f;
        float secondsCaptured = stats.getCaptured() / 3600f;

        float[] seconds = new float[]{secondsUnreleased, secondsReleased, secondsConverted, secondsCaptured};
        chart.setData(seconds);

        if (numbersAvailable) {
            // Label colours are read from the chart's first three colours, in the same order as
            // the first three data values.
            unreleasedTv.setTextColor(chart.getColors()[0]);
            releasedTv.setTextColor(chart.getColors()[1]);
            convertedTv.setTextColor(chart.getColors()[2]);

            int displayTimeMode = SettingsService.getDisplayTimeMode();
            setText(convertedTv, converted, displayTimeMode);
            setText(releasedTv, released, displayTimeMode);
            setText(unreleasedTv, unreleased, displayTimeMode);
        }
	}

    private void setText(TextView textView, long value, int displayTimeMode) {
        // A value of -1 is shown as blank text instead of being formatted.
        if (value == -1) {
            textView.setText("");
        } else {
            textView.setText(DateUtils.getDateStringFromLong(value, displayTimeMode));
        }
    }

	/**
	 * Returns the cell to its empty state. The chart becomes invisible but keeps its space, and
	 * the labels are blanked if present.
	 */
	public void clear() {
        setViewVisibility(true, chart);

        if (numbersAvailable) {
            convertedTv.setText("");
            releasedTv.setText("");
            unreleasedTv.setText("");
        }
	}
}
