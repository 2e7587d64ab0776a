/*
 * ViewPager whose adapter serves one DashboardTabletStatisticChartFragment per entry in a list of
 * StatisticPageData arrays. init must run first to install the adapter. update swaps in a new
 * list, and because every item reports POSITION_NONE, the pager places all pages again. Each time
 * a page is placed, instantiateItem pushes colors, category and the current data into its
 * fragment. The page count is the list size, which stays zero until the first update.
 */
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

public class DashboardTabletStatisticViewPager extends ViewPager {

    public DashboardTabletStatisticViewPager(Context context) {
        super(context);
    }

    public DashboardTabletStatisticViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(FragmentManager fragmentManager) {
        setAdapter(new StatisticChartViewAdapter(fragmentManager, getContext()));
    }

    public void update(List<StatisticChartView.StatisticPageData[]> sources) {
        StatisticChartViewAdapter adapter = (StatisticChartViewAdapter) getAdapter();
        // The list is kept by reference and read on every count and item request.
        adapter.mData = sources;
        adapter.notifyDataSetChanged();
    }

    private static final class StatisticChartViewAdapter extends FragmentPagerAdapter {

        private List<StatisticChartView.StatisticPageData[]> mData = new ArrayList<StatisticChartView.StatisticPageData[]>();
        private final Context mContext;

        public StatisticChartViewAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem reuses the fragment the manager already holds for this
            // position, or makes one through getItem; in both cases the steps below replace its
            // colors and data.
            final DashboardTabletStatisticChartFragment fragment =
                    (DashboardTabletStatisticChartFragment) super.instantiateItem(container, position);
            final CustomColorService colorService = CustomColorService.getInstance();
            // page 1 shows the billable category, every other page the release category
            fragment.chartColors = position == 1 ?
                    new int[]{
                            colorService.getColor(Color.ColorTarget.BILLABLE),
                            colorService.getColor(Color.ColorTarget.NONBILLABLE),
                            colorService.getColor(Color.ColorTarget.OTHER)
                    } :
                    new int[]{
                            colorService.getColor(Color.ColorTarget.UNRELEASED),
                            colorService.getColor(Color.ColorTarget.RELEASED),
                            colorService.getColor(Color.ColorTarget.CONVERTED)
                    };
            // Colors and category are set before update so the cards draw with this page's
            // palette; position 1 gets category 1, which the part view uses to decide whether to
            // show the third column.
            fragment.setPageData(mData.get(position));
            fragment.dataCategory = position == 1 ? 1 : 0;
            fragment.update(mData.get(position));

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild its pages on every data change
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // The position must exist in mData; getCount keeps the pager's requests within the
            // list.
            DashboardTabletStatisticChartFragment fragment = DashboardTabletStatisticChartFragment.newInstance(mData.get(position));
            return fragment;
        }

        @Override
        public int getCount() {
            return mData.size();
        }
    }

}
