package com.telvofen.time.ui.view.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.ui.utils.CustomColorService;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager which displays set of subtotals charts
 */
public class StatisticChartViewPager extends ViewPager {

	/**
	 * Constructor which uses the context and attributes of the pager
	 *
	 * @param context
	 * 		current context
	 * @param attrs
	 * 		attributes of pager
	 */
	public StatisticChartViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor which uses the context of the pager
	 *
	 * @param context
	 * 		current context
	 */
	public StatisticChartViewPager(Context context) {
		super(context);
	}

	/**
	 * Initialize the view pager
	 *
	 * @param fm
	 * 		pager fragment manager to use
	 */
	public void init(FragmentManager fm) {
		// Without a style, pages keep the margin from their layout.
		init(fm, null);
	}

	public void init(FragmentManager fm, StatisticChartStyle attrs) {
		StatisticChartViewAdapter adapter = new StatisticChartViewAdapter(fm, getContext());
		// Set before setAdapter so the first pages built already receive the style.
		adapter.attrs = attrs;
		setAdapter(adapter);
	}

	/**
	 * Update pager with data to display
	 *
	 * @param pageDataList
	 * 		list of page data,to show as subtotals charts
	 */
	public void update(List<StatisticChartView.StatisticPageData> pageDataList) {
		StatisticChartViewAdapter adapter = (StatisticChartViewAdapter) getAdapter();
		// Replaces the list shared with the pager; getCount follows its size.
		adapter.mData = pageDataList;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adapter used to display pages of charts in the view pager
	 */
	private static final class StatisticChartViewAdapter extends FragmentPagerAdapter {
		private final Context mContext;
		private List<StatisticChartView.StatisticPageData> mData = new ArrayList<>();
		private StatisticChartStyle attrs;

		public StatisticChartViewAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
		}

		@Override
		public Fragment getItem(int position) {
			// Only runs when the manager has no fragment for this position; reused fragments get
			// their data in instantiateItem.
			return StatisticChartFragment.newInstance(mData.get(position));
		}

		/**
		 * Instantiate the pages of charts with corresponding data and colors
		 *
		 * @param container
		 * 		the containing View in which the page will be shown.
		 * @param position
		 * 		the page position to be instantiated.
		 *
		 * @return the created Fragment.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The parent may return an existing fragment, so colors, data and style are reapplied
			// every time rather than only in getItem.
			StatisticChartFragment fragment = (StatisticChartFragment) super.instantiateItem(container, position);
			CustomColorService colorService = CustomColorService.getInstance();
			int[] colors;
			// Position 1 gets the billable palette and DASHBOARD category; every other position
			// gets the release palette and STANDARD.
			if(position == 1){ // Billable/non-billable/other
				colors = new int[] {colorService.getColor(Color.ColorTarget.BILLABLE),
						colorService.getColor(Color.ColorTarget.NONBILLABLE),
						colorService.getColor(Color.ColorTarget.OTHER)};
			} else { // Unreleased/released/converted
				colors = new int[] {colorService.getColor(Color.ColorTarget.UNRELEASED),
						colorService.getColor(Color.ColorTarget.RELEASED),
						colorService.getColor(Color.ColorTarget.CONVERTED)};
			}
			fragment.chartColors = colors;
			fragment.setPageData(mData.get(position));
			fragment.dataCategory = (position == 1) ? StatisticChartView.DASHBOARD : StatisticChartView.STANDARD;
			fragment.attrs = attrs;
			// Takes effect only if the fragment's view already exists; otherwise onResume applies
			// the same data.
			fragment.update(mData.get(position), colors);
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// Forces every page to be rebuilt on notifyDataSetChanged so new data reaches existing
			// fragments.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mData.size();
		}
	}
}
