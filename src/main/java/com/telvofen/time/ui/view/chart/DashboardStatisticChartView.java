/*
 * Shows a swipeable pager of statistic pages with a dot indicator under it, both inflated from one
 * layout into this vertical layout. Callers must call init with a fragment manager before update,
 * because init installs the adapter that update relies on. The view remembers the page the user
 * picked. Once a swipe settles on a different page, it posts a StatisticViewSwipeEvent on the
 * default EventBus. After each data refresh it moves the pager back to the remembered page.
 */
package com.telvofen.time.ui.view.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.telvofen.time.ui.R;
import com.telvofen.time.ui.event.StatisticViewSwipeEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DashboardStatisticChartView extends LinearLayout {

    private DashboardTabletStatisticViewPager mStatisticPager;
    private CirclePageIndicator pageIndicator;
    private int selectedPage;
    /**
     * Page named in the last swipe event; it is compared with selectedPage so that each settled
     * change is posted only once.
     */
    private int oldSelectedPage;

    public DashboardStatisticChartView(Context context) {
        super(context);
        setup(context);
    }

    public DashboardStatisticChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public DashboardStatisticChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        mStatisticPager = (DashboardTabletStatisticViewPager) LayoutInflater.from(context).inflate(R.layout.dashboard_tablet_statistic_view_layout, this)
                .findViewById(R.id.statisticPager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
    }

    public void init(FragmentManager fragmentManager, int position) {
        mStatisticPager.init(fragmentManager);
        pageIndicator.setViewPager(mStatisticPager);
        selectedPage = position;
        // Page changes are received through the indicator, which was linked to the pager on the
        // line before.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Reporting waits until scrolling goes idle, so a fling across several pages posts
                // one event for the final page, not one per page passed.
                if (state == ViewPager.SCROLL_STATE_IDLE && oldSelectedPage != selectedPage) {
                    EventBus.getDefault().post(new StatisticViewSwipeEvent(selectedPage));
                    oldSelectedPage = selectedPage;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                //do nothing
            }

            @Override
            public void onPageSelected(int position) {
                oldSelectedPage = selectedPage;
                selectedPage = position;
            }
        });
    }

    public void update(List<StatisticChartView.StatisticPageData[]> dataSources) {
        mStatisticPager.update(dataSources);
        // New data makes the adapter rebuild its pages, so the pager is put back on the remembered
        // page; after a swipe to page 1, for example, the refresh keeps page 1 showing.
        if (selectedPage != mStatisticPager.getCurrentItem()) {
            mStatisticPager.setCurrentItem(selectedPage);
        }
    }

    public int getCurrentItem() {
        return mStatisticPager.getCurrentItem();
    }

}
