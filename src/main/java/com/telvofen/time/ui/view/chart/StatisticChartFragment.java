package com.telvofen.time.ui.view.chart;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.utils.CustomColorService;

/**
 * Analytics fragment, which handles adding information to view, which displays time spent on calendar
 */
public class StatisticChartFragment extends Fragment {

	/**
	 * Views below are set only in onCreateView; update() checks viewCreated before touching them.
	 */
	protected TextView tvLeftTotal;
	protected TextView tvLeftTotalCaption;
	protected TextView tvCenterTotal;
	protected TextView tvCenterTotalCaption;
	protected TextView tvRightTotal;
	protected TextView tvRightTotalCaption;
	protected TextView tvTotalTime;
	protected LinechartView lineChartView;
	/**
	 * Replaced by the pager adapter before the view exists; the default holds three zeros.
	 */
	protected int[] chartColors = new int[3];
	/**
	 * STANDARD keeps the right-hand subtotal always shown; any other value lets it be hidden when
	 * no probono category exists.
	 */
	protected int dataCategory = StatisticChartView.STANDARD;
	protected boolean viewCreated = false;
	private Resources resources;
	protected TextView tvCapturedTotal;
	protected TextView tvCapturedTotalCaption;
	private IDeviceInfo deviceInfo = DeviceUtils.getInstance();
	protected StatisticChartStyle attrs;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Created here rather than at construction because getActivity() is only usable once the
		// fragment is attached.
		preferencesManager = new PreferencesManager(getActivity());

		View view = inflater.inflate(R.layout.statistic_chart_page, container, false);

		lineChartView = (LinechartView) view.findViewById(R.id.linechart);
		lineChartView.setColors(chartColors);

		tvLeftTotal = (TextView) view.findViewById(R.id.tv_left_time);
		tvLeftTotalCaption = (TextView) view.findViewById(R.id.tv_left_time_caption);
		tvCenterTotal = (TextView) view.findViewById(R.id.tv_center_time);
		tvCenterTotalCaption = (TextView) view.findViewById(R.id.tv_center_time_caption);
		tvRightTotal = (TextView) view.findViewById(R.id.tv_right_time);
		tvRightTotalCaption = (TextView) view.findViewById(R.id.tv_right_time_caption);
		tvCapturedTotal = (TextView) view.findViewById(R.id.tv_captured_time);
		tvCapturedTotalCaption = (TextView) view.findViewById(R.id.tv_captured_time_caption);
		// Set before the totals are filled so a later update() from the adapter or onResume can
		// write to the views.
		viewCreated = true;

		resources = getActivity().getResources();

		// Only the dual-panel layout shows a per-page total; elsewhere tvTotalTime stays null and
		// update() skips it.
		if(deviceInfo.isDualPanel()) {
			tvTotalTime = (TextView) view.findViewById(R.id.tv_total_time);
		}

		// A margin of zero or less, including -1 when the attribute is unset, leaves the layout
		// margin as inflated.
		if(attrs != null && attrs.chartInfoMargin > 0) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lineChartView.getLayoutParams();
			lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, attrs.chartInfoMargin);
			lineChartView.setLayoutParams(lp);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills the views from the data stored before the view existed, since the adapter's
		// update() may run while viewCreated is still false.
		update(pageData, chartColors);
	}

	/**
	 * Add statistics page data and colors of chart to the view
	 *
	 * @param pageData
	 * 		object, holding information about the subtotals, spent on each type of time entry
	 * @param colors
	 * 		colors of chart sections
	 */
	public void update(StatisticChartView.StatisticPageData pageData, int[] colors) {

		// Does nothing before onCreateView or without data; the values are applied later by
		// onResume.
		if(viewCreated && pageData != null) {
			lineChartView.setColors(colors);
			int displayTimeMode = SettingsService.getDisplayTimeMode();
			setText(tvLeftTotal, pageData.getData()[0], displayTimeMode);
			setText(tvCenterTotal, pageData.getData()[1], displayTimeMode);
			tvLeftTotal.setTextColor(colors[0]);
			tvCenterTotal.setTextColor(colors[1]);
			tvRightTotal.setTextColor(colors[2]);
			tvLeftTotalCaption.setText(String.valueOf(pageData.getLabels()[0]));
			tvCenterTotalCaption.setText(String.valueOf(pageData.getLabels()[1]));
			// Hides the whole row containing the right-hand total, not just the text, so its
			// caption goes with it.
			if(!SettingsService.probonoCategoryExist() && dataCategory != StatisticChartView.STANDARD){
				View v = (View) tvRightTotal.getParent();
				v.setVisibility(View.GONE);
			} else {
				tvRightTotalCaption.setText(String.valueOf(pageData.getLabels()[2]));
				setText(tvRightTotal, pageData.getData()[2], displayTimeMode);
			}
			if(tvTotalTime != null){
				tvTotalTime.setText(pageData.getTotalValue());
			}
			// The captured row uses slot 3 of data and labels, so both arrays need four entries
			// when capture is enabled.
			if(SettingsService.enableTimeCapture(preferencesManager.showCapturedTime())) {
				int capturedTimeColor = CustomColorService.getInstance().getColor(Color.ColorTarget.CAPTURED);
				tvCapturedTotal.setTextColor(capturedTimeColor);
				setText(tvCapturedTotal, pageData.getData()[3], displayTimeMode);
				tvCapturedTotalCaption.setText(pageData.getLabels()[3]);
			} else {
				View v = (View) tvCapturedTotal.getParent();
				v.setVisibility(View.GONE);
			}
			// The minimum is set before the data so the chart scales against it when the new
			// values arrive.
			lineChartView.setMinWidth(pageData.getMinValue());
			lineChartView.setData(pageData.getData());
		}
	}

	private void setText(TextView textView, long value, int mode){

		// no need to show label(ex: "hrs") for empty value
		if (value == -1L) {
			textView.setText("-");
		} else {
			textView.setText(DateUtils.getDateStringFromLong(value, mode) + " " + TranslationService.getTranslation(Translations.HOUR_SHORT));
		}
	}

	private PreferencesManager preferencesManager;
	protected StatisticChartView.StatisticPageData pageData;

	/**
	 * Set an object, which holds information about the subtotals
	 *
	 * @param data
	 * 		object, which holds information about the subtotals, spent on by each type of time entry
	 */
	public void setPageData(StatisticChartView.StatisticPageData data){
		pageData = data;
	}

	/**
	 * Return new instance of the statistic fragment, initialized with given subtotals data
	 *
	 * @param pageData
	 * 		object, which holds information about the subtotals, spent on by each type of time entry
	 *
	 * @return instance of the statistic fragment
	 */
	public static StatisticChartFragment newInstance(StatisticChartView.StatisticPageData pageData) {
		StatisticChartFragment statisticFragment = new StatisticChartFragment();
		// Set directly because the fragment has no view yet; it is shown by onResume once created.
		statisticFragment.pageData  = pageData;
		return statisticFragment;
	}
}
