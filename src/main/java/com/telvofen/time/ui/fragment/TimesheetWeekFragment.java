/*
 * Shows one seven-day week of timesheet totals plus a statistics chart, loading the data through a
 * WeekFragmentLoader under WEEK_TOTAL_LOADER_ID. The week is anchored by startDate, which is kept
 * in step with the static start date held by TimesheetFragment so other tabs see the same period.
 * Horizontal swipes move the week by seven days, hide the grid and reload. Swiping stays locked
 * from loader creation until onLoadFinished unlocks it. Filter changes, finished syncs, reset
 * notifications and resume all end in restartLoader, and each result flows through updateView into
 * the header, week grid and chart.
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
import com.telvofen.time.loader.LoaderIDs;
import com.telvofen.time.loader.WeekFragmentLoader;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.event.FilterUpdatedEvent;
import com.telvofen.time.ui.event.NotificationsEvent;
import com.telvofen.time.ui.event.StatisticViewSwipeEvent;
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent;
import com.telvofen.time.ui.fragment.base.SwipeRefreshableFragment;
import com.telvofen.time.ui.model.DailyTotal;
import com.telvofen.time.ui.model.WeekFragmentData;
import com.telvofen.time.ui.utils.AnimationUtils;
import com.telvofen.time.ui.view.EntriesWeekLayout;
import com.telvofen.time.ui.view.ScrollableChildSwipeToRefreshLayout;
import com.telvofen.time.ui.view.SwipableLayout;
import com.telvofen.time.ui.view.chart.StatisticChartView;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

public class TimesheetWeekFragment extends TimesheetAbstractView implements LoaderManager.LoaderCallbacks<WeekFragmentData> {

    /**
     * Loader id taken from the enum position, so it differs from the ids of the other LoaderIDs
     * constants.
     */
    private static final int WEEK_TOTAL_LOADER_ID = LoaderIDs.WEEK_TOTAL_LOADER.ordinal();

    /**
     * First day of the displayed week; the week always covers startDate through startDate plus six
     * days.
     */
    private LocalDate startDate;

    // VIEWS ///////////////////////////////////////////
    private FloatingActionButton fabButton;
    private TextView weekDatesHeader;
    private ViewGroup filterContainer;
    private SwipableLayout swipableLayout;
    private StatisticChartView statisticView;
    private EntriesWeekLayout weekView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startDate = DateUtils.getStartDateOfWeek(TimesheetFragment.getStartDate());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferencesManager.putSelectedTab(1);
        // Recomputed here as well as in onCreate so a rebuilt view picks up the shared start date,
        // which swipes or other tabs may have moved since.
        startDate = DateUtils.getStartDateOfWeek(TimesheetFragment.getStartDate());
        View v = inflater.inflate(R.layout.fragment_timesheet_week, container, false);
        weekDatesHeader = v.findViewById(R.id.week_dates_header);
        filterContainer = v.findViewById(com.telvofen.time.ui.R.id.filter_container);
        weekView = v.findViewById(R.id.weekView);
        weekView.setStartDate(startDate);
        weekView.setDataCategory(preferencesManager.getDataCategory());
        weekView.setWeekViewListener(new EntriesWeekLayout.WeekViewListener() {

            @Override
            public void onAddNewEntry(LocalDate dateTime) {
                // The new entry is built for the tapped day with the timekeeper and operator from
                // preferences, and the server's single-interval capability is read at tap time.
                boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
                openEntryDetails(ServiceManager.getEntryService()
                        .getNewEntry(dateTime,
                                preferencesManager.getTimekeeperId(),
                                preferencesManager.getOperatorId(),
                                singleInterval));
            }
        });
        swipeRefreshLayout = v.findViewById(com.telvofen.time.ui.R.id.ptr_layout);
        statisticView = v.findViewById(R.id.statisticView);
        // Layouts without a separate chart use the one embedded in the week view
        if (statisticView == null) {
            statisticView = weekView.getStatisticChartView();
        }
        statisticView.init(getChildFragmentManager(), preferencesManager.getDataCategory(), 0);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshableFragment.SwipeToRefreshFragmentListener() {
            @Override
            public void refresh() {
                // Pull-to-refresh only schedules a one-time sync; the reload comes later, when
                // SynchronizationCompleteEvent arrives.
                SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager, false);
            }
        });
        // Pull-to-refresh must not start while the week grid is scrolled down, so the child counts
        // as scrolled whenever its scrollY is non-zero. The cast assumes ptr_layout is a
        // ScrollableChildSwipeToRefreshLayout whenever a week scroll view exists.
        if (weekView.getWeekScrollView() != null) {
            ((ScrollableChildSwipeToRefreshLayout) swipeRefreshLayout).setChildScrollUpListener(new ScrollableChildSwipeToRefreshLayout.IsChildScrollUpListener() {
                @Override
                public boolean isChildScrollUp() {
                    return weekView.getWeekScrollView().getScrollY() !=  0;
                }
            });
        }
        swipableLayout = v.findViewById(com.telvofen.time.ui.R.id.swipable_layout);
        swipableLayout.setOnSwipeListener(new SwipableLayout.OnSwipeListener() {
            @Override
            public void onBeforeSwipe(int direction) {
                // Blocks a second swipe until onLoadFinished unlocks the layout after the reload.
                swipableLayout.setSwipable(false);
            }

            @Override
            public void onSwipeStart(int direction) {
                // Direction -1 moves forward a week and any other value moves back: with startDate
                // on day D, -1 gives D+7 and 1 gives D-7. The shared TimesheetFragment date moves
                // by the same amount, and the grid stays invisible until updateView shows the new
                // data.
                int days = (direction == -1) ? 7 : -7;
                startDate = startDate.plusDays(days);
                weekView.setVisibility(View.INVISIBLE);
                TimesheetFragment.setStartDate(TimesheetFragment.getStartDate().plusDays(days));
            }

            @Override
            public void onSwipeFinish(int direction) {
                // The grid's dates change only once the swipe finishes, and then fresh data is
                // requested.
                weekView.setStartDate(startDate);
                restartLoader();
            }
        });
        fabButton = (FloatingActionButton) v.findViewById(com.telvofen.time.ui.R.id.fabButton);
        if (preferencesManager.getMemoMode()) {
            fabButton.setIcon(com.telvofen.time.ui.R.drawable.btn_memo);
        } else {
            fabButton.setIcon(com.telvofen.time.ui.R.drawable.btn_entry);
        }
        // A tap opens a new entry; a long press calls startListening instead and consumes the
        // event.
        fabButton.setOnClickListener((clickedView) -> openNewEntry());
        fabButton.setOnLongClickListener((clickedView) -> {
            startListening();
            return true;
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        restartLoader();
        AnimationUtils.animateBounceIn(fabButton);
    }

    @Override
    public void onPause() {
        // The loader is destroyed on every pause and created again by restartLoader in onResume,
        // so returning to the screen always reloads.
        getLoaderManager().destroyLoader(WEEK_TOTAL_LOADER_ID);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_releaseall) {
            // Releases the seven visible days, startDate through startDate plus six inclusive.
            releaseAll(startDate, startDate.plusDays(6));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<WeekFragmentData> onCreateLoader(int id, Bundle args) {
        // Null before the view exists; otherwise swiping is locked for the whole load.
        if (swipableLayout != null) {
            swipableLayout.setSwipable(false);
        }
        return new WeekFragmentLoader(getActivity(), preferencesManager, serverCapabilitiesProvider, startDate);
    }

    private LocalDate getLastVisibleDate() {
        return startDate.plusDays(6);
    }

    @Override
    public void onLoadFinished(Loader<WeekFragmentData> loader, WeekFragmentData weekFragmentData) {
        updateView(weekFragmentData);
        // Ends a pull-to-refresh spinner if one is showing, then resets and unlocks the swipe
        // layout that onCreateLoader or onBeforeSwipe locked.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        swipableLayout.resetSwipe();
        swipableLayout.setSwipable(true);
    }

    private void updateView(WeekFragmentData weekFragmentData) {
        // Some layouts have no header view, so it is filled only when present, with the first and
        // last day of the week.
        if (weekDatesHeader != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(DateUtils.getFullMonthDate(startDate));
            sb.append(" - ");
            sb.append(DateUtils.getFullMonthDate(startDate.plusDays(6)));
            weekDatesHeader.setText(sb.toString());
        }
        updateFilterIndicator(filterContainer, false);
        List<DailyTotal> dailyTotals = weekFragmentData.getDailyTotals();
        weekView.setData(dailyTotals, preferencesManager.getDataCategory());
        List<StatisticChartView.StatisticPageData> statisticPageData = weekFragmentData.getStatisticPageData();
        // Every chart page gets the same week caption as the header and a fixed minimum value of
        // 40.
        for (StatisticChartView.StatisticPageData statisticData: statisticPageData) {
            statisticData.setCaption(DateUtils.getFullMonthDate(startDate) + " - " + DateUtils.getFullMonthDate(startDate.plusDays(6)));
            statisticData.setMinValue(40.0F);
        }
        statisticView.update(statisticPageData);
        // Shows the grid again after onSwipeStart hid it.
        weekView.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(FilterUpdatedEvent event) {
        restartLoader();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void on(SynchronizationCompleteEvent event) {
        super.on(event);
        // The loader is destroyed while paused, so reload only when resumed; onResume reloads in
        // any case.
        if (isResumed()) {
            restartLoader();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void on(StatisticViewSwipeEvent event) {
        super.on(event);
        // Switching chart pages changes which data category the week grid shows, without
        // reloading.
        weekView.setDataCategory(event.getCategory());
        weekView.refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(NotificationsEvent event) {
        // Only code 0 triggers a reload, and only once the week view exists.
        boolean isResetNew = event.getCode() == 0;
        if (isResetNew && weekView != null) {
           restartLoader();
        }
    }

    @Override
    public void onLoaderReset(Loader<WeekFragmentData> loader) {
    }

    @Override
    protected Interval getCurrentPeriod() {
        // Runs from the start of startDate's day to the end of the seventh day, in epoch
        // milliseconds.
        return new Interval(startDate.toInterval().getStartMillis(), getLastVisibleDate().toInterval().getEndMillis());
    }

    @Override
    protected void restartLoader() {
        // Discards any running load and calls onCreateLoader again, which reads the current
        // startDate.
        getLoaderManager().restartLoader(WEEK_TOTAL_LOADER_ID, null, this);
    }

    @Override
    protected void navigateToday() {
        // Jumps to the week containing today and stores that week's first day as the shared date,
        // not today itself.
        startDate = DateUtils.getStartDateOfWeek(LocalDate.now());
        TimesheetFragment.setStartDate(startDate);
        weekView.setStartDate(startDate);
        restartLoader();
    }
}
