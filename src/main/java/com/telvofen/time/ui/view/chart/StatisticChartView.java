/*
 * Builds a vertical block with a caption, a total-time text, a pager of chart pages and a circle
 * page indicator, and feeds pages of subtotal data into that pager. Construction inflates the
 * layout and, when XML attributes are given, reads a chart-info margin into a style object that
 * init passes on to the pager. update relies on the adapter that init installs, so init must run
 * first. Page changes only record indices; a swipe event is posted on the event bus once scrolling
 * settles on a new page.
 */
package com.telvofen.time.ui.view.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.event.StatisticViewSwipeEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * View the statistic page data and colors of chart to the view
 */
public class StatisticChartView extends LinearLayout {
	/**
	 * These values serve both as the display style passed to init and as the data category the
	 * pager gives each fragment, where page 1 gets DASHBOARD.
	 */
	public static final int STANDARD = 0,
			DASHBOARD = 1;
	private StatisticChartViewPager mStatisticPager;
	private RelativeLayout layCaptions;
	private IDeviceInfo deviceInfo = DeviceUtils.getInstance();
	private TextView tvCaption;
	private TextView tvTotalTime;
	private CirclePageIndicator pageIndicator;
	/**
	 * selectedPage follows the user's latest selection, while oldSelectedPage holds the page last
	 * reported, so a difference between them marks an unreported swipe.
	 */
	private int selectedPage;
	private int oldSelectedPage;
	private StatisticChartStyle statisticStyle;

	public StatisticChartView(Context context) {
		super(context);

		// set to layout
		setOrientation(VERTICAL);
		setup(context);
	}

	public StatisticChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// set to layout
		setOrientation(VERTICAL);
		setup(context);

		// With the one-argument constructor statisticStyle stays null, and fragments then skip the
		// margin; a missing attribute yields -1, which fragments also skip because they need a
		// margin above zero.
		if(attrs != null) {
			float r = 1.0f;
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StatisticChartView);

			statisticStyle = new StatisticChartStyle();
			statisticStyle.chartInfoMargin = (int) (r * ta.getDimensionPixelSize(R.styleable.StatisticChartView_chartInfoMargin, -1));
		}
	}

	private void setup(Context c) {

		// load layout for view
		LayoutInflater inflater = LayoutInflater.from(c);
		View v = inflater.inflate(R.layout.statistic_chart_view_layout, this);

		// Dual-panel devices get a background and side padding here, and init hides the header
		// total, since each fragment then shows its own total.
		if(deviceInfo.isDualPanel()) {
			v.setBackgroundResource(R.drawable.statistic_chart_bg);
			v.setPadding(getResources().getDimensionPixelSize(R.dimen.calendar_statistic_padding_left), 0,
					getResources().getDimensionPixelSize(R.dimen.calendar_statistic_padding_right), 0);
		}
		layCaptions = (RelativeLayout) v.findViewById(R.id.layCaptions);
		mStatisticPager = (StatisticChartViewPager) v.findViewById(R.id.statisticPager);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
		tvCaption = (TextView) v.findViewById(R.id.tv_caption);
		tvTotalTime = (TextView) v.findViewById(R.id.tv_total_time);


	}

	public void hideStatistics(boolean hideCharts) {
		mStatisticPager.setVisibility(hideCharts ? View.GONE : View.VISIBLE);
		pageIndicator.setVisibility(hideCharts ? View.GONE : View.VISIBLE);
		layCaptions.setVisibility(hideCharts ? View.GONE : View.VISIBLE);
	}

	/**
	 * Initialize view pager with the statistics
	 * @param manager fragment manager to use
	 */
	public void init(FragmentManager manager, int selectedPage, int displayStyle) {
		tvCaption.setVisibility(displayStyle == DASHBOARD ? View.GONE : View.VISIBLE);
		// The header total is hidden for the dashboard style or on dual-panel devices.
		tvTotalTime.setVisibility(displayStyle == DASHBOARD || deviceInfo.isDualPanel() ? View.GONE : View.VISIBLE);


		mStatisticPager.init(manager, statisticStyle);
        pageIndicator.setViewPager(mStatisticPager);
		this.selectedPage = selectedPage;
		oldSelectedPage = selectedPage;
		// Example: from page 0, selecting page 1 sets old to 0 and selected to 1; on IDLE 0
		// differs from 1, so an event for page 1 is posted and old becomes 1; a later IDLE with no
		// change posts nothing.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {
			}

			@Override
			public void onPageSelected(int i) {
				oldSelectedPage = StatisticChartView.this.selectedPage;
				StatisticChartView.this.selectedPage = i;
			}

			@Override
			public void onPageScrollStateChanged(int i) {
				if (i == ViewPager.SCROLL_STATE_IDLE && oldSelectedPage != StatisticChartView.this.selectedPage) {
					EventBus.getDefault().post(new StatisticViewSwipeEvent(StatisticChartView.this.selectedPage));
					oldSelectedPage = StatisticChartView.this.selectedPage;
				}
			}
		});

	}

	/**
	 * Update view pager with the given arrays of statistics
	 *
	 * @param pageDataList
	 * 		array of pages with statistics information
	 */
	public void update(List<StatisticPageData> pageDataList) {

		// update header caption
		tvCaption.setText(pageDataList.get(0).getCaption());
		// Caption and total come from the first page only; an empty list throws at get(0).
		tvTotalTime.setText(pageDataList.get(0).getTotalValue());
		mStatisticPager.update(pageDataList);

		// After new data, this returns the pager to the last selected page without animation.
		if(selectedPage != mStatisticPager.getCurrentItem()) {
			mStatisticPager.setCurrentItem(selectedPage, false);
		}
	}

	public int getCurrentItem() {
		return mStatisticPager.getCurrentItem();
	}

	public static final class StatisticPageData {

		public static final float DAY_TOTAL = 8;
		public static final float WEEK_TOTAL = 8 * 5;

		/**Title of chart*/
		private String caption;

		/**Data, displayed in chart*/
		private long[] data;

		/**Minimum value passed to the chart*/
		private float minValue;

		/**String representing total amount of time*/
		private String totalValue;

		/**Labels of each data*/
		private String[] labels;

		public float getMinValue() {return minValue;}

		public void setMinValue(float minValue) {this.minValue = minValue;}

		public String getCaption() {return caption;}

		public void setCaption(String caption) {this.caption = caption;}


		public String getTotalValue() {return totalValue;}

		public void setTotalValue(String totalValue) {this.totalValue = totalValue;}


		/**
		 * Fragments read indices 0 to 2 as chart values and 3 as captured time, and a value of -1
		 * is shown as "-".
		 */
		public long[] getData() {return data;}

		public void setData(long[] data) {this.data = data;}


		/**
		 * Labels run parallel to data, one caption per value index.
		 */
		public String[] getLabels() {return labels;}

		public void setLabels(String[] labels) {this.labels = labels;}
	}
}
