/*
 * Shows one day of the timesheet. A loader fetches the day's entries, statistics and proposed
 * (captured) entries for date, and onLoadFinished fills the list, the empty view, the chart and
 * the captured-time link. The date starts from TimesheetFragment's shared start date, and each
 * change (the header arrows, Today) writes it back there before the loader restarts, so the month
 * and week tabs open on the same day. The loader lives only between onResume and onPause, and the
 * event handlers restart it only while resumed. A long press starts an action mode whose one item
 * duplicates the selected entries, then reloads the list and schedules a sync.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.telvofen.common.login.Common.IddLog;
import com.telvofen.time.R;
import com.telvofen.time.activity.SimpleFragmentContainer;
import com.telvofen.time.activity.MainActivity;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.loader.EntryCursorLoader;
import com.telvofen.time.loader.LoaderIDs;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.event.EntriesListReloadEvent;
import com.telvofen.time.ui.event.FilterUpdatedEvent;
import com.telvofen.time.ui.event.NotificationsEvent;
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent;
import com.telvofen.time.ui.utils.AnimationUtils;
import com.telvofen.time.ui.utils.ShowcaseManager;
import com.telvofen.time.ui.view.EntriesDateHeaderView;
import com.telvofen.time.ui.view.NoEntriesView;
import com.telvofen.time.ui.view.ScrollableChildSwipeToRefreshLayout;
import com.telvofen.time.ui.view.chart.StatisticChartView;
import com.telvofen.time.ui.view.list.adapter.EntriesListAdapter;
import com.telvofen.time.workflows.duplicate.DuplicationWorkflowBuilder;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * The timesheet's day tab: the entries of the shared timesheet date with the day's statistics. The
 * header arrows move a day back or forward; a tap on an entry opens it.
 */
public class TimesheetEntryListFragment extends TimesheetAbstractView implements LoaderManager.LoaderCallbacks<EntryCursorLoader.DayPageData> {

    /**
     * The one loader id of this list. Restarting under this id drops any load in progress and
     * starts a new one for the current date.
     */
    private static final int ENTRIES_LOADER_ID = LoaderIDs.ENTRY_CURSOR_LOADER.ordinal();

    /**
     * Whether the day's captured time is shown (dual panel); the settings switch it with the
     * "show captured time" preference.
     */
    private static boolean captureOpened = true;

    /**
     * The day shown. onCreateLoader reads it, so it must be changed before restartLoader is
     * called.
     */
    private LocalDate date;

    private EntriesDateHeaderView dateHeader;
    private ViewGroup filterContainer;
    private StatisticChartView statisticView;
    private TextView capturedLink;
    private ListView entriesList;
    private NoEntriesView noEntriesView;
    private ScrollableChildSwipeToRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fabButton;
    private EntriesListAdapter<Entry> adapter;

    /**
     * Action mode of the long-press selection. Its menu holds one item, so any item click means
     * duplicate.
     */
    private final ActionMode.Callback selectionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The item id is Menu.FIRST, but onActionItemClicked never checks it.
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, TranslationService.getTranslation(Translations.MENU_DUPLICATE));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu built in onCreateActionMode never changes, so there
            // is nothing to update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Copies the selection before finishing the mode, because finish runs
            // onDestroyActionMode, which takes the adapter out of selection.
            ArrayList<Entry> selection = new ArrayList<>(adapter.getSelectedItems());
            mode.finish();
            new DuplicationWorkflowBuilder()
                    .inside(new SimpleFragmentContainer(requireActivity().getSupportFragmentManager(), requireActivity()))
                    .logs(new IddLog())
                    .preferenceManager(preferencesManager)
                    .serverCapabilities(serverCapabilitiesProvider)
                    .doOnFinish(result -> {
                        // After duplication the list is reloaded so the copies show, and a
                        // one-time sync is scheduled.
                        restartLoader();
                        SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(requireActivity(), preferencesManager);
                    })
                    .attach()
                    .start(selection);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs both when the item finishes the mode and when the user closes it. Either way
            // the rows leave selection.
            adapter.setSelectable(false);
        }
    };

    /**
     * The field is static, so the value holds for every instance and takes effect at the next
     * finished load.
     */
    public static void setCaptureOpened(boolean opened) {
        captureOpened = opened;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the shared date each time the view is built, so returning to the day tab shows the
        // day the other tabs last used.
        date = TimesheetFragment.getStartDate();
        View v = inflater.inflate(R.layout.mainscreen_timesheet_day, container, false);
        dateHeader = v.findViewById(R.id.date_header);
        // A null end makes the header show a single day.
        dateHeader.setPeriod(date, null);
        dateHeader.setDateChangedCallback((from, to) -> {
            // Only from is used, and the header's to is ignored. The shared date is set before the
            // reload so the other tabs follow.
            date = from;
            TimesheetFragment.setStartDate(date);
            restartLoader();
        });
        filterContainer = v.findViewById(com.telvofen.time.ui.R.id.filter_container);
        statisticView = v.findViewById(R.id.statisticView);
        statisticView.init(getChildFragmentManager(), preferencesManager.getDataCategory(), 0);
        capturedLink = v.findViewById(R.id.captured_link);
        capturedLink.setOnClickListener(view -> {
            Bundle args = new Bundle();
            // Passes the day shown at the time of the tap, not the day shown when the view was
            // built.
            args.putSerializable(CapturedEntriesFragment.ARG_DATE, date);
            startSingleFragmentActivity(CapturedEntriesFragment.class, args);
        });
        adapter = new EntriesListAdapter<>(getActivity(), preferencesManager);
        entriesList = v.findViewById(R.id.entries_list);
        entriesList.setAdapter(adapter);
        // The position indexes straight into the adapter's entries, because no header rows are
        // added to this list.
        entriesList.setOnItemClickListener((parent, view, position, id) -> openEntryDetails(adapter.getEntries().get(position)));
        // A long press selects entries (the rows' check boxes) for the action mode's duplication.
        entriesList.setOnItemLongClickListener((parent, view, position, id) -> {
            // Starts the action mode, hands it to the adapter, then selects the pressed row.
            // Returning true keeps the press from also counting as a click.
            adapter.attachActionMode(((AppCompatActivity) requireActivity()).startSupportActionMode(selectionMode));
            adapter.setItemSelection(position, true);
            return true;
        });
        noEntriesView = v.findViewById(com.telvofen.time.ui.R.id.no_entries_view);
        noEntriesView.setOnNewEntryClickListener(view -> openNewEntry());
        swipeRefreshLayout = v.findViewById(com.telvofen.time.ui.R.id.ptr_layout);
        // Pull-to-refresh starts only when the list cannot scroll further up, that is, when it is
        // at its top.
        swipeRefreshLayout.setChildScrollUpListener(() -> entriesList.canScrollVertically(-1));
        swipeRefreshLayout.setOnRefreshListener(new SwipeToRefreshFragmentListener() {
            @Override
            public void refresh() {
                // The spinner keeps running until a load finishes or a sync completes. Both of
                // these turn it off.
                SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager, false);
            }
        });
        fabButton = v.findViewById(com.telvofen.time.ui.R.id.fabButton);
        // Memo mode changes only the icon. Tap and long press behave the same either way.
        fabButton.setIcon(preferencesManager.getMemoMode() ? com.telvofen.time.ui.R.drawable.btn_memo
                : com.telvofen.time.ui.R.drawable.btn_entry);
        fabButton.setOnClickListener(view -> openNewEntry());
        fabButton.setOnLongClickListener(view -> {
            startListening();
            return true;
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, because onPause destroys the loader. Changes made on other
        // screens therefore show on return.
        restartLoader();
        AnimationUtils.animateBounceIn(fabButton);
        if (getActivity() instanceof MainActivity) {
            final MainActivity activity = (MainActivity) getActivity();
            // Runs 300 ms later, and only inside MainActivity, which supplies the toolbar the
            // showcase uses.
            fabButton.postDelayed(() -> ShowcaseManager.highlightTimesheet(activity, activity.getToolbar(),
                    preferencesManager, PreferencesManager.TAG_TIMESHEET_ENTRY_LIST), 300);
        }
    }

    @Override
    public void onPause() {
        // Destroying the loader stops results from arriving while paused. The event handlers
        // likewise reload only when resumed.
        getLoaderManager().destroyLoader(ENTRIES_LOADER_ID);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_releaseall) {
            // Release all covers only the shown day, since start and end are both date.
            releaseAll(date, date);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<EntryCursorLoader.DayPageData> onCreateLoader(int id, Bundle args) {
        // Built with the date current at the time of the call, so restartLoader picks up any new
        // date.
        return new EntryCursorLoader(getActivity(), preferencesManager, serverCapabilitiesProvider, date, false);
    }

    @Override
    public void onLoadFinished(Loader<EntryCursorLoader.DayPageData> loader, EntryCursorLoader.DayPageData data) {
        // A finished load ends a pull-to-refresh even when the sync has not completed yet.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        updateFilterIndicator(filterContainer, false);
        // Null results count as an empty list, so the no-entries view shows in place of the list.
        adapter.setData(data.getResults() != null ? data.getResults() : new ArrayList<>());
        boolean empty = adapter.getCount() == 0;
        noEntriesView.setVisibility(empty ? View.VISIBLE : View.GONE);
        entriesList.setVisibility(empty ? View.GONE : View.VISIBLE);
        String caption = DateUtils.getDateCaption(date);
        // Before the chart updates, each statistic page gets the day's caption and the DAY_TOTAL
        // minimum.
        for (StatisticChartView.StatisticPageData page : data.getStatisticPageData()) {
            page.setCaption(caption);
            page.setMinValue(StatisticChartView.StatisticPageData.DAY_TOTAL);
        }
        statisticView.update(data.getStatisticPageData());
        // The link shows only when all four conditions hold: the setting is on, the device has a
        // dual panel, proposed entries are not null, and there is at least one. With 3 proposed
        // entries the text is the translated caption followed by ": 3".
        boolean showCaptured = captureOpened && DeviceUtils.getInstance().isDualPanel()
                && data.getProposedEntries() != null && !data.getProposedEntries().isEmpty();
        capturedLink.setVisibility(showCaptured ? View.VISIBLE : View.GONE);
        if (showCaptured) {
            capturedLink.setText(TranslationService.getTranslation(Translations.CAPTURED_TIME) + ": "
                    + data.getProposedEntries().size());
        }
    }

    /**
     * Nothing to release here, so the adapter keeps the last data it was given.
     */
    @Override
    public void onLoaderReset(Loader<EntryCursorLoader.DayPageData> loader) {
    }

    @Override
    protected Interval getCurrentPeriod() {
        // Covers the whole day in the default time zone, from its start to the start of the next
        // day, as Joda's LocalDate.toInterval gives.
        return date.toInterval();
    }

    @Override
    protected void navigateToday() {
        // Same steps as the header callback, but the header must be set here because it did not
        // start the change.
        date = LocalDate.now();
        TimesheetFragment.setStartDate(date);
        dateHeader.setPeriod(date, null);
        restartLoader();
    }

    @Override
    protected void restartLoader() {
        // Passing this as the callback ties onCreateLoader and onLoadFinished to this loader id.
        getLoaderManager().restartLoader(ENTRIES_LOADER_ID, null, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void on(SynchronizationCompleteEvent event) {
        super.on(event);
        // The layout can be null when the event arrives before onCreateView has run.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // Only a resumed fragment reloads here. A paused one reloads in onResume anyway.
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
        // Only notifications with code 0 reload the list.
        if (event.getCode() == 0 && isResumed()) {
            restartLoader();
        }
    }
}
