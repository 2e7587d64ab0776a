/*
 * monthStart is taken from TimesheetFragment's shared start date when the view is built, and
 * written back whenever the arrows or navigateToday move it. CalendarFragmentLoader loads from
 * monthStart to the month's last day, and onLoadFinished fills the calendar, the filter indicator
 * and the statistic pages. The loader is destroyed on pause and restarted on resume, and the
 * subscribed events restart it only while the tab is resumed. Pull-to-refresh schedules a one-time
 * sync, whose completion event stops the spinner and reloads.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.telvofen.time.R;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.loader.CalendarFragmentLoader;
import com.telvofen.time.loader.LoaderIDs;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.event.EntriesListReloadEvent;
import com.telvofen.time.ui.event.FilterUpdatedEvent;
import com.telvofen.time.ui.event.NotificationsEvent;
import com.telvofen.time.ui.event.StatisticViewSwipeEvent;
import com.telvofen.time.ui.event.TimeReceiverEvent;
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent;
import com.telvofen.time.ui.model.CalendarFragmentData;
import com.telvofen.time.ui.utils.AnimationUtils;
import com.telvofen.time.ui.view.calendar.CalendarLayout;
import com.telvofen.time.ui.view.chart.StatisticChartView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * The timesheet's month tab: the month that holds the shared timesheet date as a calendar of day
 * totals, with the month's statistics under it. The header arrows move a month back or forward.
 */
public class TimesheetCalendarFragment extends TimesheetAbstractView implements LoaderManager.LoaderCallbacks<CalendarFragmentData> {

    /**
     * The enum's ordinal keeps this ID apart from the other loaders listed there.
     */
    private static final int CALENDAR_LOADER_ID = LoaderIDs.CALENDAR_FRAGMENT_LOADER.ordinal();

    /** The first day of the shown month. */
    private LocalDate monthStart;
    /**
     * Null until the first load finishes; until then the statistic swipe handler leaves the
     * calendar alone.
     */
    private CalendarFragmentData data;

    private TextView monthHeader;
    private ViewGroup filterContainer;
    private CalendarLayout calendarLayout;
    private StatisticChartView statisticView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fabButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read each time the view is created, so a date moved in another tab carries over; day 1
        // stands for the month.
        monthStart = TimesheetFragment.getStartDate().withDayOfMonth(1);
        View v = inflater.inflate(R.layout.mainscreen_timesheet_month, container, false);
        monthHeader = v.findViewById(com.telvofen.time.ui.R.id.header_date_tv);
        v.findViewById(com.telvofen.time.ui.R.id.btn_left_date).setOnClickListener(view -> moveMonths(-1));
        v.findViewById(com.telvofen.time.ui.R.id.btn_right_date).setOnClickListener(view -> moveMonths(1));
        filterContainer = v.findViewById(com.telvofen.time.ui.R.id.filter_container);
        calendarLayout = v.findViewById(R.id.calendar_layout);
        statisticView = v.findViewById(R.id.statisticView);
        statisticView.init(getChildFragmentManager(), preferencesManager.getDataCategory(), 0);
        swipeRefreshLayout = v.findViewById(com.telvofen.time.ui.R.id.ptr_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeToRefreshFragmentListener() {
            @Override
            public void refresh() {
                // The sync runs in the background; its SynchronizationCompleteEvent stops the
                // spinner and reloads.
                SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager, false);
            }
        });
        fabButton = v.findViewById(com.telvofen.time.ui.R.id.fabButton);
        // The icon follows memo mode as it is when the view is created.
        fabButton.setIcon(preferencesManager.getMemoMode() ? com.telvofen.time.ui.R.drawable.btn_memo
                : com.telvofen.time.ui.R.drawable.btn_entry);
        fabButton.setOnClickListener(view -> openNewEntry());
        fabButton.setOnLongClickListener(view -> {
            startListening();
            return true;
        });
        // Draws the header and grid for the month at once, before any data; the totals arrive from
        // the loader started on resume.
        showMonth();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the highlighted day in case the date changed while the tab was paused.
        calendarLayout.updateCurrentDay();
        restartLoader();
        AnimationUtils.animateBounceIn(fabButton);
    }

    @Override
    public void onPause() {
        // As in the week tab: no load is delivered to a paused tab, and each resume reads anew.
        getLoaderManager().destroyLoader(CALENDAR_LOADER_ID);
        super.onPause();
    }

    private void moveMonths(int months) {
        // plusMonths on day 1 stays on day 1, so no month is skipped. Example: from day 1 of a
        // year's first month, -1 gives day 1 of the previous year's last month.
        monthStart = monthStart.plusMonths(months);
        // Written back before the reload, so the shared date matches the month being loaded.
        TimesheetFragment.setStartDate(monthStart);
        showMonth();
        restartLoader();
    }

    private void showMonth() {
        monthHeader.setText(DateUtils.getMonthYearFromDate(monthStart));
        calendarLayout.updateLayout(monthStart);
    }

    /**
     * Gives the month's last day, so a leap-year February ends on its 29th.
     */
    private LocalDate getMonthEnd() {
        return monthStart.dayOfMonth().withMaximumValue();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_releaseall) {
            // The release covers the whole shown month, from the first to the last day inclusive.
            releaseAll(monthStart, getMonthEnd());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<CalendarFragmentData> onCreateLoader(int id, Bundle args) {
        // Reads monthStart when the loader is created, so restartLoader after a month change loads
        // the new month.
        return new CalendarFragmentLoader(getActivity(), preferencesManager, serverCapabilitiesProvider, monthStart, getMonthEnd());
    }

    @Override
    public void onLoadFinished(Loader<CalendarFragmentData> loader, CalendarFragmentData data) {
        this.data = data;
        // The refresh spinner stops with any finished load, not only the one the pull started.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        updateFilterIndicator(filterContainer, false);
        calendarLayout.updateData(data.getTotals(), preferencesManager.getDataCategory());
        String caption = DateUtils.getMonthYearFromDate(monthStart);
        for (StatisticChartView.StatisticPageData page : data.getStatisticPageData()) {
            page.setCaption(caption);
            // A working month: eight hours on each of its days, as on the dashboard.
            page.setMinValue(getMonthEnd().getDayOfMonth() * StatisticChartView.StatisticPageData.DAY_TOTAL);
        }
        statisticView.update(data.getStatisticPageData());
    }

    @Override
    public void onLoaderReset(Loader<CalendarFragmentData> loader) {
    }

    @Override
    protected Interval getCurrentPeriod() {
        // Runs from the start of the month's first day to the end of its last day; Joda's
        // LocalDate.toInterval ends at the start of the following day.
        return new Interval(monthStart.toInterval().getStartMillis(), getMonthEnd().toInterval().getEndMillis());
    }

    @Override
    protected void navigateToday() {
        // The month moves to the current one, but the shared date is set to today itself, not to
        // day 1.
        monthStart = LocalDate.now().withDayOfMonth(1);
        TimesheetFragment.setStartDate(LocalDate.now());
        showMonth();
        restartLoader();
    }

    @Override
    protected void restartLoader() {
        // restartLoader drops any load in progress and starts again with the current monthStart.
        getLoaderManager().restartLoader(CALENDAR_LOADER_ID, null, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void on(StatisticViewSwipeEvent event) {
        super.on(event);
        if (data != null) {
            // Passes only the new category, so the calendar is redrawn without a reload.
            calendarLayout.updateData(event.getCategory());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void on(SynchronizationCompleteEvent event) {
        super.on(event);
        // The check guards against the event arriving before the view has been built.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // A paused tab skips the reload, because onResume reloads anyway.
        if (isResumed()) {
            restartLoader();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(FilterUpdatedEvent event) {
        if (isResumed()) {
            restartLoader();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(EntriesListReloadEvent event) {
        if (isResumed()) {
            restartLoader();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(NotificationsEvent event) {
        // Only code 0 triggers a reload; any other code is ignored here.
        if (event.getCode() == 0 && isResumed()) {
            restartLoader();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(TimeReceiverEvent event) {
        // Needs only the view, not a resumed tab, so a time change updates the highlighted day
        // even while paused.
        if (calendarLayout != null) {
            calendarLayout.updateCurrentDay();
        }
    }
}
