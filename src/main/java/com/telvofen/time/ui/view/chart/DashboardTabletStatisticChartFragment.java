/*
 * Fragment for one pager page, stacking today, week and month statistic cards that are filled from
 * a three-entry StatisticPageData array. The pager adapter sets chartColors, dataCategory and the
 * data, possibly before the view exists. For that reason update does nothing until onViewCreated
 * has run, and onResume applies the stored data again. Clicking a card's total posts a
 * DashboardTotalClickEvent on the default EventBus with 2 for today, 1 for week and 0 for month.
 */
package com.telvofen.time.ui.view.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.event.DashboardTotalClickEvent;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

public class DashboardTabletStatisticChartFragment extends Fragment implements View.OnClickListener {

    private DashboardStatisticPartView todayPartView;
    private DashboardStatisticPartView weekPartView;
    private DashboardStatisticPartView monthPartView;
    /**
     * Set in onViewCreated; update checks it because the card fields are still null before
     * onCreateView runs.
     */
    protected boolean viewCreated = false;
    /**
     * Three colors assigned by the pager adapter before update; null until then.
     */
    protected int[] chartColors;
    private StatisticChartView.StatisticPageData[] pageData;
    protected int dataCategory = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.dashboard_tablet_statistic_view_fragment, container, false);
        todayPartView = (DashboardStatisticPartView) rootView.findViewById(R.id.today_statistic);
        weekPartView = (DashboardStatisticPartView) rootView.findViewById(R.id.week_statistic);
        monthPartView = (DashboardStatisticPartView) rootView.findViewById(R.id.month_statistic);

        todayPartView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new DashboardTotalClickEvent(2));
                    }
                }
        );

        weekPartView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new DashboardTotalClickEvent(1));
                    }
                }
        );

        monthPartView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new DashboardTotalClickEvent(0));
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the stored data, which covers an adapter call to update that came before the
        // view existed.
        update(pageData);
    }

    /**
     * Does nothing on null data or before the view exists; pageData needs three entries: index 0
     * for today, 1 for the week and 2 for the month.
     */
    public void update(StatisticChartView.StatisticPageData[] pageData) {
        if (viewCreated && pageData != null) {
            LocalDate now = LocalDate.now();
            todayPartView.update(pageData[0], chartColors,
                    TranslationService.getTranslation(Translations.DASHBOARD_TODAY),
                    DateUtils.getFullMonthDate(now), dataCategory);

            // The week label runs from the start of the current week to six days later, so both
            // ends of the seven-day span are shown.
            weekPartView.update(pageData[1], chartColors,
                    TranslationService.getTranslation(Translations.DASHBOARD_WEEK),
                    DateUtils.getShortMonthDate(DateUtils.getStartDateOfWeek(now)) + " - " +
                            DateUtils.getShortMonthDate(DateUtils.getStartDateOfWeek(now).plusDays(6)),
                    dataCategory);

            monthPartView.update(pageData[2], chartColors,
                    TranslationService.getTranslation(Translations.DASHBOARD_MONTH),
                    DateUtils.getMonthYearFromDate(now), dataCategory);
        }
    }

    /**
     * Stores the data without redrawing; update or onResume puts it on screen.
     */
    public void setPageData(StatisticChartView.StatisticPageData[] pageData) {
        this.pageData = pageData;
    }

    /**
     * The data goes straight into the field; instantiateItem in the pager adapter also pushes
     * fresh data into the fragment each time the fragment is placed.
     */
    public static DashboardTabletStatisticChartFragment newInstance(StatisticChartView.StatisticPageData[] data) {
        DashboardTabletStatisticChartFragment fragment = new DashboardTabletStatisticChartFragment();
        fragment.pageData = data;
        return fragment;
    }

    @Override
    public void onClick(View view) {
        if (todayPartView.findViewById(R.id.time_period) == view) {
            EventBus.getDefault().post(new DashboardTotalClickEvent(2));
        } else if (weekPartView.findViewById(R.id.time_period) == view) {
            EventBus.getDefault().post(new DashboardTotalClickEvent(1));
        } else {
            EventBus.getDefault().post(new DashboardTotalClickEvent(0));
        }
    }
}
