/*
 * Shows one period's statistic card: a title and date, a horizontal bar chart, up to three
 * category totals, a captured-time total and a right arrow drawn from an icon font. init inflates
 * the layout and caches its views once per instance. update then fills them from one
 * StatisticPageData, whose data and labels arrays are read by index 0 to 3 in the same order as
 * the chart colors. Whether the right and captured columns are shown depends on settings read
 * again at each update.
 */
package com.telvofen.time.ui.view.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;
import com.telvofen.time.ui.utils.CustomColorService;

public class DashboardStatisticPartView extends RelativeLayout {

    private PreferencesManager preferencesManager;
    /**
     * Release-category colors used for the chart until update supplies the colors of the page
     * being shown.
     */
    protected final int[] chartColors = new int[3];
    protected TextView tvTimePeriod;
    protected TextView tvTime;
    protected TextView tvTotalTime;
    protected LinechartView lineChartView;
    protected TextView tvLeftTotal;
    protected TextView tvLeftTotalCaption;
    protected TextView tvCenterTotal;
    protected TextView tvCenterTotalCaption;
    protected TextView tvRightTotal;
    protected TextView tvRightTotalCaption;
    protected TextView tvCapturedTotal;
    protected TextView tvCapturedTotalCaption;

    public DashboardStatisticPartView(Context context) {
        super(context);
        init(context);
    }

    public DashboardStatisticPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DashboardStatisticPartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
	private void init(Context context) {
        preferencesManager = new PreferencesManager(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.dashboard_tablet_statistic_part_layout, this);
        CustomColorService colorService = CustomColorService.getInstance();
        chartColors[0] = colorService.getColor(Color.ColorTarget.UNRELEASED);
        chartColors[1] = colorService.getColor(Color.ColorTarget.RELEASED);
        chartColors[2] = colorService.getColor(Color.ColorTarget.CONVERTED);

        tvTimePeriod = (TextView) view.findViewById(R.id.time_period);
        tvTime = (TextView) view.findViewById(R.id.time);
        tvTotalTime = (TextView) view.findViewById(R.id.tv_total_time);
        lineChartView = (LinechartView) view.findViewById(R.id.linechart);
        if (chartColors != null) {
            lineChartView.setColors(chartColors);
        }


        tvLeftTotal = (TextView) view.findViewById(R.id.tv_left_time);
        tvLeftTotalCaption = (TextView) view.findViewById(R.id.tv_left_time_caption);
        tvCenterTotal = (TextView) view.findViewById(R.id.tv_center_time);
        tvCenterTotalCaption = (TextView) view.findViewById(R.id.tv_center_time_caption);
        tvRightTotal = (TextView) view.findViewById(R.id.tv_right_time);
        tvRightTotalCaption = (TextView) view.findViewById(R.id.tv_right_time_caption);
        tvCapturedTotal = (TextView) view.findViewById(R.id.tv_captured_time);
        tvCapturedTotalCaption = (TextView) view.findViewById(R.id.tv_captured_time_caption);
		
		// The arrow is made visible and drawn with an icon font drawable; setBackground needs API
		// 16, so older versions fall back to the deprecated setBackgroundDrawable.
		View viewArrow = view.findViewById(R.id.arrow);
		viewArrow.setVisibility(View.VISIBLE);
		
		IconicFontDrawable arrowDrawable = new IconicFontDrawable(context);
		arrowDrawable.setIcon(Icons.ARROW_RIGHT);
		arrowDrawable.setIconColor(getResources().getColor(R.color.dashboard_arrow));
		if (Build.VERSION.SDK_INT >= 16)
        {
            viewArrow.setBackground(arrowDrawable);
        }
        else
        {
            viewArrow.setBackgroundDrawable(arrowDrawable);
        }
    }

    /**
     * chartColors needs at least three entries, and pageData needs at least four data entries
     * because the chart reads index 3. Category 0 is what the pager gives every page except its
     * second, and it always shows the right column.
     */
    public void update(StatisticChartView.StatisticPageData pageData, int[] chartColors, String timePeriod, String time, int category) {
        tvTimePeriod.setText(timePeriod);
        tvTime.setText(time);

        lineChartView.setColors(chartColors);
        // The display time mode is read once and passed to every formatted total, so all columns
        // use the same mode.
        int ceil = SettingsService.getDisplayTimeMode();
        setText(tvLeftTotal, pageData.getData()[0], ceil);
        setText(tvCenterTotal, pageData.getData()[1], ceil);

        // The third total is shown when a pro bono category exists or for category 0; otherwise
        // its whole parent container is hidden, including the caption.
        if (SettingsService.probonoCategoryExist() || category == 0) {
            setText(tvRightTotal, pageData.getData()[2], ceil);
            tvRightTotalCaption.setText(String.valueOf(pageData.getLabels()[2]));
        } else {
            ((View) tvRightTotalCaption.getParent()).setVisibility(View.GONE);
        }

        // Totals get the same colors as their chart segments, index for index, so each number
        // matches its bar.
        tvLeftTotal.setTextColor(chartColors[0]);
        tvCenterTotal.setTextColor(chartColors[1]);
        tvRightTotal.setTextColor(chartColors[2]);
        tvCapturedTotal.setTextColor(CustomColorService.getInstance().getColor(Color.ColorTarget.CAPTURED));

        tvLeftTotalCaption.setText(String.valueOf(pageData.getLabels()[0]));
        tvCenterTotalCaption.setText(String.valueOf(pageData.getLabels()[1]));

        // Captured time, the fourth entry, is shown only when the setting allows it; otherwise its
        // parent is hidden, and LinechartView also zeroes that entry so no segment is drawn for
        // it.
        if (SettingsService.enableTimeCapture(preferencesManager.showCapturedTime())) {
            setText(tvCapturedTotal, pageData.getData()[3], ceil);
            tvCapturedTotalCaption.setText(pageData.getLabels()[3]);
        } else {
            ((View)tvCapturedTotal.getParent()).setVisibility(View.GONE);
        }

        // A null or empty total value hides the total label entirely.
        if (!TextUtils.isEmpty(pageData.getTotalValue())) {
            tvTotalTime.setVisibility(View.VISIBLE);
            tvTotalTime.setText(pageData.getTotalValue());
        } else {
            tvTotalTime.setVisibility(View.GONE);
        }

        // The minimum width is set before the data because setData compares the data sum against
        // it to decide whether to pad the bar.
        lineChartView.setMinWidth(pageData.getMinValue());
        lineChartView.setData(pageData.getData());
    }

    // -1 is shown as a bold "-", any other value as the bold time followed by the short hour label
    private void setText(TextView textview, long time, int ceil) {
        Spannable text;
        if (time == -1) {
            text = new SpannableString("-");
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            String timeText = DateUtils.getDateStringFromLong(time, ceil);
            text = new SpannableStringBuilder(timeText + " " +
                    TranslationService.getTranslation(Translations.HOUR_SHORT));
            // The bold span stops two characters before the end; with a one-character hour label
            // that leaves the space and the label in regular weight, so in a six-character text
            // only the first four characters are bold.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length()- 2,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        textview.setText(text);
    }

    // clicks on this view are handled by the total time label only
    @Override
	public void setOnClickListener(OnClickListener l) {
		tvTotalTime.setOnClickListener(l);
	}

}
