/*
 * Lists timer entries as an always-expanded grouped list. Tapping a row starts or stops its timer,
 * and a long press opens a contextual action bar for editing, deleting, or starting or stopping at
 * a past time. A loader supplies the entries and is restarted on resume, on a date change, after a
 * successful sync, after a template is created and after a delete; each result goes into the
 * adapter, then groups are expanded and the action bar is refreshed. Each timer change goes
 * through one shared click listener and the updater, then schedules a sync two seconds later
 * through a handler that drops any earlier pending request. The selection is saved as
 * group-to-child positions and replayed into a new action mode when the view is rebuilt.
 */
package com.telvofen.time.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.telvofen.time.activity.SingleFragmentActivity;
import com.telvofen.time.async.SyncTimerUpdater;
import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.StringUtils;
import com.telvofen.time.core.utils.TimerUpdater;
import com.telvofen.time.loader.LoaderIDs;
import com.telvofen.time.loader.TimeSaverTemplatesLoader;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.service.impl.TimerService;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog;
import com.telvofen.time.ui.event.StartStopTimerInPastEvent;
import com.telvofen.time.ui.event.TemplateCreatedEvent;
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent;
import com.telvofen.time.ui.fragment.base.SwipeRefreshableFragment;
import com.telvofen.time.ui.utils.AnimationUtils;
import com.telvofen.time.ui.utils.ShowcaseManager;
import com.telvofen.time.ui.view.FormattedChronometer;
import com.telvofen.time.ui.view.list.adapter.TimeSaverAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;

/**
 * Serves as its own loader callback and action-mode callback, so loads and the action bar both
 * read and change the same actionMode field and adapter selection state.
 */
public final class TimeSaverFragment extends SwipeRefreshableFragment implements
                                                                      LoaderManager.LoaderCallbacks<List<TimeSaverEntry>>,
                                                                      ActionMode.Callback {

    public static final String ARG_OPENED_FROM_DASHBOARD = "opened_from_menu";

    /**
     * Both overloads return true only when a start or stop was actually issued; callers refresh
     * the list and schedule a sync only in that case.
     */
    public interface TimerClickListener {
        boolean onTimerClicked(TimeSaverEntry timerClicked, DateTime time);

        boolean onTimerClicked(TimeSaverEntry timerClicked, int position);
    }

    private TimerUpdater updater;

    private static final String ARG_SELECTED_ITEMS = "selected_items";

    private View progress;

    private ActionMode actionMode;

    private ExpandableListView timersLv;

    private SwipeRefreshLayout swipeRefreshLayout;

    private FloatingActionButton floatingActionButton;

    /**
     * Delay between a timer change and the one-time sync. Every new change removes the pending
     * message first, so taps at 0 s, 1 s and 2.5 s produce a single sync at about 4.5 s.
     */
    private static final int UPDATE_DELAY = 2 * 1000; // 2 seconds

    private static final int UPDATE_MSG = 0;

    private TimeSaverAdapter adapter;

    /**
     * Group position mapped to the selected child positions in that group. Filled from saved state
     * in onCreate, refreshed from the adapter in onSaveInstanceState, and replayed into a new
     * action mode in onCreateView.
     */
    private SparseArray<List<Integer>> selectedItemsIndexes;

    private IDeviceInfo deviceInfo = DeviceUtils.getInstance();

    private UpdateHandler updateHandler;

    /**
     * Receives minute ticks and clock changes, but reloads the timers only when the local date
     * differs from the date last seen. Ticks within the same day do nothing.
     */
    private BroadcastReceiver mMidnightReceiver = new BroadcastReceiver() {

        // Taken when the receiver is created and moved forward before each reload, so later ticks
        // on the new date are ignored.
        private LocalDate initDate = LocalDate.now();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Date has changed, let's restart loader
            if (!LocalDate.now().isEqual(initDate)) {
                initDate = LocalDate.now();
                LoaderManager.getInstance(TimeSaverFragment.this)
                        .restartLoader(LoaderIDs.TIMERS_LOADER.ordinal(), getArguments(),
                                       TimeSaverFragment.this);
            }

        }
    };

    /**
     * Both overloads use the entry's persisted flag as a guard: only entries with the flag set are
     * toggled. The flag is cleared before the change and set again only when a start hits the day
     * limit, so a rejected start leaves the entry clickable.
     */
    private TimerClickListener mTimerClickListener = new TimerClickListener() {
        @Override
        public boolean onTimerClicked(TimeSaverEntry timerClicked, int position) {
            if (timerClicked.isPersisted()) {
                timerClicked.setPersisted(false);
                Entry currentEntry = timerClicked.getEntry();
                // An opened interval means the timer is running, so this branch stops it. No
                // entry, or no open interval, leads to a start instead.
                if (currentEntry != null && currentEntry.getOpenedInterval() != null) {
                    // Stop the timer
                    currentEntry.getIntervals();
                    // The server's single-interval capability is handed to the updater together
                    // with the int value, which affects how the stop is fitted.
                    boolean isSingleInterval = serverCapabilitiesProvider
                            .getServerCapabilitiesData().isSingleInterval();
                    updater.stopAndFitToTimer(getActivity(), timerClicked, position,
                                              isSingleInterval);
                } else {
                    // Start the timer
                    try {
                        updater.startTimer(getActivity(), timerClicked);
                    } catch (DayMaxReachedException ex) {
                        // Restoring the flag undoes the earlier clear, and returning false keeps
                        // the caller from refreshing and scheduling a sync.
                        timerClicked.setPersisted(true);
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onTimerClicked(TimeSaverEntry timerClicked, DateTime time) {
            // Same guard and start/stop choice as the int overload, but the updater gets the
            // explicit time and the stop path does not consult server capabilities.
            if (timerClicked.isPersisted()) {
                timerClicked.setPersisted(false);
                Entry currentEntry = timerClicked.getEntry();
                if (currentEntry != null && currentEntry.getOpenedInterval() != null) {
                    // Stop the timer
                    updater.stopTimer(getActivity(), timerClicked, time);
                } else {
                    // Start the timer
                    try {
                        updater.startTimer(getActivity(), timerClicked, time);
                    } catch (DayMaxReachedException ex) {
                        timerClicked.setPersisted(true);
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    @Override
    protected boolean hasOptionMenu() {
        return false;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the selection written by onSaveInstanceState. SparseArray is not Serializable,
        // so it is carried in the bundle as a HashMap and copied back entry by entry.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked") HashMap<Integer, List<Integer>> selectedItemsMap = (HashMap<Integer, List<Integer>>) savedInstanceState.getSerializable(
                    ARG_SELECTED_ITEMS);
            selectedItemsIndexes = new SparseArray<>();
            selectedItemsMap.entrySet().forEach(
                    entry -> selectedItemsIndexes.put(entry.getKey(), entry.getValue()));
        } else {
            selectedItemsIndexes = new SparseArray<>();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        HashMap<Integer, List<Integer>> selectedItemsMap = new HashMap<>();
        // Reads the adapter's live selection and also overwrites the field, so that a later
        // onCreateView replays what was on screen.
        selectedItemsIndexes = adapter.getSelectedItemsIndexs();
        for (int i = 0; i < selectedItemsIndexes.size(); i++) {
            int groupPosition = selectedItemsIndexes.keyAt(i);
            List<Integer> childPositions = selectedItemsIndexes.get(groupPosition);
            selectedItemsMap.put(groupPosition, childPositions);
        }
        outState.putSerializable(ARG_SELECTED_ITEMS, selectedItemsMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timers, container, false);

        floatingActionButton = view.findViewById(R.id.fabButton);
        // The floating button opens the template editor with null arguments, the same as the add
        // menu action.
        floatingActionButton.setOnClickListener(
                (v) -> startSingleFragmentActivity(CreateOrEditTimerTemplateFragment.class, null));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        // Pull-to-refresh only schedules a sync. The spinner is stopped later, in onLoadFinished
        // or when a failed SynchronizationCompleteEvent arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeToRefreshFragmentListener() {
            @Override
            public void refresh() {
                SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(requireContext(),
                                                                 preferencesManager,
                                                                 false);
            }
        });

        timersLv = (ExpandableListView) view.findViewById(R.id.list);
        // On single-panel devices, a blank, non-selectable footer of fixed height is added below
        // the last row.
        if (!deviceInfo.isDualPanel()) {
            View emptyView = inflater.inflate(R.layout.view_empty_space, null);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.timesheet_empty_view_height));
            emptyView.setLayoutParams(layoutParams);
            timersLv.addFooterView(emptyView, null, false);
            timersLv.setFooterDividersEnabled(false);
        }
        // Groups are expandable and can't be collapsed
        timersLv.setOnGroupClickListener((parent, view1, groupPosition, id) -> true);
        // The adapter starts empty; entries arrive through onLoadFinished.
        adapter = new TimeSaverAdapter(getActivity(),
                                       preferencesManager,
                                       serverCapabilitiesProvider,
                                       Collections.emptyList());
        timersLv.setAdapter(adapter);

        timersLv.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Outside action mode, a tap toggles the timer. Inside action mode, a tap toggles the
            // row's checkbox instead.
            TimeSaverEntry e = adapter.getChild(groupPosition, childPosition);

            if (actionMode == null) {
                FormattedChronometer chronometer = v.findViewById(com.telvofen.time.R.id.timer);
                // Scales the chronometer value by 0.001 and truncates it, so 65400 becomes 65.
                // Passing an int selects the int overload of the click listener.
                int time = (int) (chronometer.getTime() * 0.001);
                // Notify start timer on click
                if (mTimerClickListener.onTimerClicked(e, time)) {
                    adapter.notifyDataSetChanged();
                    // Removing the pending message before posting a new one debounces the sync:
                    // only the last change within UPDATE_DELAY triggers it.
                    updateHandler.removeMessages(UPDATE_MSG);
                    updateHandler.sendMessageDelayed(updateHandler.obtainMessage(UPDATE_MSG),
                                                     UPDATE_DELAY);
                }
            } else {
                if (e.getTemplate().getId() != null) {
                    // Click can select only not null timer templates
                    CheckBox checkBox = v.findViewById(com.telvofen.time.R.id.checkBox);
                    checkBox.toggle();
                }
            }
            return true;
        });
        timersLv.setOnItemLongClickListener((parent, view1, position, id) -> {
            // Only child rows go on. Group rows and other rows return false, so their long click
            // is not consumed.
            if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                // Converts the flat list position into the group and child indexes that the
                // adapter uses.
                long packPos = timersLv.getExpandableListPosition(position);
                int childPosition = ExpandableListView.getPackedPositionChild(packPos);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packPos);

                TimeSaverEntry e = adapter.getChild(groupPosition, childPosition);
                if (e.getTemplate().getId() == null) {
                    // Timers without a template id can't be selected
                    return false;
                }
                // Only the first long press opens the action mode. Once the adapter is in
                // selection mode, further long presses are consumed without changing the
                // selection.
                if (!adapter.isSelectionMode()) {
                    // Start the CAB using the ActionMode.Callback defined above
                    actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(
                            this);
                    adapter.attachActionMode(actionMode);
                    adapter.setItemSelection(groupPosition, childPosition, true);
                }
            } else {
                return false;
            }
            return true;
        });

        updater = new SyncTimerUpdater(preferencesManager, serverCapabilitiesProvider);
        // runOnUiThread makes notifyDataSetChanged run on the main thread, whatever thread the
        // updater calls back on.
        updater.setTimerUpdaterListener(
                () -> requireActivity().runOnUiThread(adapter::notifyDataSetChanged));

        // Built here on the main thread, so its delayed messages are handled on the main looper.
        updateHandler = new UpdateHandler(getActivity(), preferencesManager);

        // Replays a saved selection by reopening the action mode before any data has loaded.
        // onLoadFinished later invalidates the mode, so its menu is rebuilt once entries are
        // present.
        if (selectedItemsIndexes.size() > 0) {
            // Start the CAB using the ActionMode.Callback defined above
            actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(this);
            adapter.attachActionMode(actionMode);

            for (int i = 0; i < selectedItemsIndexes.size(); i++) {
                int groupPosition = selectedItemsIndexes.keyAt(i);
                List<Integer> childPositions = selectedItemsIndexes.get(groupPosition);
                for (int childPosition : childPositions) {
                    adapter.setItemSelection(groupPosition, childPosition, true);
                }
            }
        }

        progress = view.findViewById(R.id.pbLayout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A delete dialog recreated by the fragment manager comes back without the listener set in
        // deleteSelectedTimers, so the listener is attached again here.
        if (savedInstanceState != null) {
            YesNoDialog dialog = (YesNoDialog) requireActivity().getSupportFragmentManager()
                    .findFragmentByTag(LDialogFragment.TAG.DELETE_TIMERS_DIALOG.name());
            if (dialog != null) {
                dialog.setPositiveListener(getDeleteTimersClickListener());
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnimationUtils.animateBounceIn(floatingActionButton);
        // Reloads on every resume, so returning from another screen shows current entries.
        LoaderManager.getInstance(this)
                .restartLoader(LoaderIDs.TIMERS_LOADER.ordinal(),
                               getArguments(),
                               this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.telvofen.time.R.id.action_add) {
            startSingleFragmentActivity(CreateOrEditTimerTemplateFragment.class, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Expands every group the adapter reports. It runs after each load because the group count can
     * change.
     */
    private void expandList() {
        int groupCount = timersLv.getExpandableListAdapter().getGroupCount();

        for (int i = 0; i < groupCount; i++) {
            timersLv.expandGroup(i);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // TIME_TICK arrives every minute and TIME_CHANGED when the clock is set; both feed the
        // date check in the receiver. The registration is paired with the unregister in
        // onDestroyView.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        requireContext().registerReceiver(mMidnightReceiver, intentFilter);
        LoaderManager.getInstance(this)
                .restartLoader(LoaderIDs.TIMERS_LOADER.ordinal(),
                               getArguments(),
                               this);
    }

    @Override
    public void onDestroyView() {
        // Undoes the receiver registration made in onActivityCreated.
        requireActivity().unregisterReceiver(mMidnightReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(StartStopTimerInPastEvent event) {
        // Applies a start or stop request posted on the event bus, through the same date check the
        // action-bar items use.
        startOrStopTimerAtTime(event.getTimeSaverEntry(), event.getTime(), event.getTimerMessage());
    }

    /**
     * Accepts only times on today's date that are not in the future. For example, at 00:03 "ten
     * minutes ago" is 23:53 of the previous day, so a toast is shown and nothing changes.
     */
    private void startOrStopTimerAtTime(TimeSaverEntry timeSaverEntry, DateTime when, String message) {
        DateTime today = DateTime.now();

        if (when.toLocalDate().isEqual(today.toLocalDate()) && !when.isAfter(today)) {
            // On success the list is refreshed and a sync is scheduled UPDATE_DELAY later, with
            // the same debounce as a row tap.
            if (mTimerClickListener.onTimerClicked(timeSaverEntry, when)) {
                boolean isStartingTimer = timeSaverEntry.getEntry() == null || timeSaverEntry.getEntry().getOpenedInterval() == null;
                adapter.notifyDataSetChanged();
                updateHandler.removeMessages(UPDATE_MSG);
                updateHandler.sendMessageDelayed(updateHandler.obtainMessage(UPDATE_MSG),
                                                 UPDATE_DELAY);
            }
        } else {
            // The action's own label, passed in as message, is inserted into the not-available
            // text.
            Toast.makeText(getActivity(),
                           StringUtils.format(TranslationService.getTranslation(Translations.NOT_AVAILABLE_NOW, message)),
                           Toast.LENGTH_LONG).show();
        }

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(SynchronizationCompleteEvent event) {
        // A successful sync shows the progress overlay and reloads; onLoadFinished hides the
        // overlay again. A failed sync only stops the pull-to-refresh spinner.
        super.on(event);
        if (event.succeed()) {
            showProgressBar();
            LoaderManager.getInstance(this)
                    .restartLoader(LoaderIDs.TIMERS_LOADER.ordinal(),
                                   getArguments(),
                                   this);
        } else {
            if(swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void showProgressBar() {
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progress.setVisibility(View.GONE);
    }

    /**
     * Holds only weak references, so a pending delayed message does not keep the activity or the
     * preferences alive. If either has been collected by the time the message runs, no sync is
     * scheduled.
     */
    private static class UpdateHandler extends Handler {

        private WeakReference<Context> contextReference;

        private WeakReference<PreferencesManager> preferencesWeakReference;

        UpdateHandler(Context context, PreferencesManager preferencesManager) {
            contextReference = new WeakReference<>(context);
            preferencesWeakReference = new WeakReference<>(preferencesManager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (contextReference.get() != null && preferencesWeakReference.get() != null) {
                SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(contextReference.get(),
                                                                 preferencesWeakReference.get());
            }
        }
    }

    @Override
    public Loader<List<TimeSaverEntry>> onCreateLoader(int id,
                                                       Bundle args) {
        // Only the timers loader id is served here; any other id throws.
        if (id != LoaderIDs.TIMERS_LOADER.ordinal()) {
            throw new IllegalArgumentException("Unknown loader id: " + id);
        }
        return new TimeSaverTemplatesLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<TimeSaverEntry>> loader,
                               List<TimeSaverEntry> data) {
        // A load also ends a pull-to-refresh, whether it was started by the swipe or by a sync.
        if(swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // The showcase highlight is posted 300 ms after the load, and only when at least one entry
        // exists.
        if (!data.isEmpty()) {
            floatingActionButton.postDelayed(() -> ShowcaseManager.highlightTimeSaver(getActivity(),
                                                                                      preferencesManager,
                                                                                      "TimeSaverFragment"),
                                             300);
        }
        adapter.updateData(data);
        // Expansion must follow updateData, because the group count comes from the new data.
        expandList();

        hideProgressBar();

        // Invalidating runs onPrepareActionMode, which rebuilds the action menu against the newly
        // loaded entries.
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TimeSaverEntry>> loader) {
        // Empties the adapter, so it keeps no entries from a load the loader has discarded.
        adapter.updateData(Collections.emptyList());
    }

    @Override
    public String getTitle() {
        return TranslationService.getTranslation(Translations.MENU_TIMERS);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(TemplateCreatedEvent event) {
        // Reloads so that the newly created template shows in the list.
        LoaderManager.getInstance(this).restartLoader(com.telvofen.time.loader.LoaderIDs.TIMERS_LOADER.ordinal(), getArguments(), this);
    }

    /**
     * Menu item ids. onCreateActionMode adds them and onActionItemClicked dispatches on them.
     */
    private static final int ACTION_EDIT = 0;

    private static final int ACTION_DELETE = 1;

    private static final int ACTION_START_AT_LAST_STOP = 2;

    private static final int ACTION_START_STOP_ONE_MINUTE_AGO = 3;

    private static final int ACTION_START_STOP_FIVE_MINUTES_AGO = 4;

    private static final int ACTION_START_STOP_TEN_MINUTES_AGO = 5;

    private static final int ACTION_START_STOP_AT = 6;

    private static final int ACTION_STOP_ONE_MINUTE_AGO = 7;

    private static final int ACTION_STOP_FIVE_MINUTES_AGO = 8;

    private static final int ACTION_STOP_TEN_MINUTES_AGO = 9;

    private static final int ACTION_STOP_AT = 10;

    private static final int ACTION_START_STOP_SUB_MENU = 11;

    /**
     * Every action except delete works on the first selected entry. Those items are only added
     * when exactly one entry is selected, while delete is always offered and covers the whole
     * selection.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode,
                                       MenuItem item) {
        // A timer's been long pressed
        TimeSaverEntry selectedItem = adapter.getSelectedItems().valueAt(0).get(0);
        // Running means the entry has an open interval. It chooses between stop and start wording
        // in the messages below.
        boolean isRunning = selectedItem.getEntry() != null && selectedItem.getEntry()
                .getOpenedInterval() != null;
        switch (item.getItemId()) {
            case ACTION_EDIT:
                Bundle args = new Bundle(2);

                // Get and set timer entry (if exists)
                ServiceManager.getEntryService()
                        .refreshEntryValidations(selectedItem.getTemplate());
                args.putSerializable("template",
                                     selectedItem.getTemplate());

                Entry timeEntry = selectedItem.getEntry();
                if (timeEntry != null) {
                    args.putSerializable("entry",
                                         timeEntry);
                }

                startSingleFragmentActivity(CreateOrEditTimerTemplateFragment.class, args);
                finishActionMode();
                return true;

            case ACTION_START_STOP_AT:
                // Hosts the past-time screen in a SingleFragmentActivity and passes it the
                // selected entry.
                Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
                intent.putExtra("fragment",
                                StartStopTimerInPastFragment.class);
                intent.putExtra("time_saver_entry", selectedItem);
                requireActivity().startActivity(intent);
                finishActionMode();
                return true;

            case ACTION_START_AT_LAST_STOP: {
                DateTime lastEntryStopTimeBeforeNow = ServiceManager.getEntryService()
                        .getLastEntryStopTimeBefore(DateTime.now());
                // The conditions used to build this item are checked again at click time, since
                // the timer service may have changed since then. If they fail, only the action
                // mode is closed.
                final boolean isTimerRunning = TimerService.getTimerService().isTimerRunning();
                if (!isTimerRunning && lastEntryStopTimeBeforeNow != null) {
                    String message = StringUtils.format(
                            TranslationService.getTranslation(Translations.MENU_START_AT_LAST_STOP),
                            DateUtils.getTimeInLocalFormat(lastEntryStopTimeBeforeNow.toLocalTime()));
                    startOrStopTimerAtTime(selectedItem, lastEntryStopTimeBeforeNow, message);
                }
                finishActionMode();
                return true;
            }

            case ACTION_START_STOP_ONE_MINUTE_AGO: {
                // The label built below is used only if startOrStopTimerAtTime rejects the time
                // and shows its toast.
                DateTime time = DateTime.now().minusMinutes(1);
                String message = TranslationService.getTranslation(isRunning
                        ? Translations.MENU_STOP_ONE_MINUTE_AGO
                        : Translations.MENU_START_ONE_MINUTE_AGO);
                startOrStopTimerAtTime(selectedItem, time, message);
                finishActionMode();
                return true;
            }

            case ACTION_START_STOP_FIVE_MINUTES_AGO: {
                DateTime time = DateTime.now().minusMinutes(5);
                String message = StringUtils.format(TranslationService.getTranslation(isRunning
                        ? Translations.MENU_STOP_MINUTES_AGO
                        : Translations.MENU_START_MINUTES_AGO), 5);
                startOrStopTimerAtTime(selectedItem, time, message);
                finishActionMode();
                return true;
            }

            case ACTION_START_STOP_TEN_MINUTES_AGO: {
                DateTime time = DateTime.now().minusMinutes(10);
                String message = StringUtils.format(TranslationService.getTranslation(isRunning
                        ? Translations.MENU_STOP_MINUTES_AGO
                        : Translations.MENU_START_MINUTES_AGO), 10);
                startOrStopTimerAtTime(selectedItem, time, message);
                finishActionMode();
                return true;
            }

            case ACTION_DELETE:
                // Deletion waits for confirmation. The action mode stays open until the dialog's
                // positive handler finishes it.
                deleteSelectedTimers();
                return true;

            case ACTION_START_STOP_SUB_MENU:
                // Returning false leaves the submenu click unhandled here, so the submenu can
                // open.
                return false;

            default:
                return true;

        }
    }

    private void deleteSelectedTimers() {
        YesNoDialog yesNoDialog = new YesNoDialog();
        // Chooses the singular or plural message by selection count. The tag lets onViewCreated
        // find the dialog again after recreation.
        yesNoDialog.setMessage(TranslationService.getTranslation(adapter.getSelectedCount() == 1 ?
                Translations.TIMER_EDIT_MODE_DELETE_MESSAGE :
                Translations.TIMERS_EDIT_MODE_DELETE_MESSAGE));
        yesNoDialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_DELETE_CAPTION));
        yesNoDialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
        yesNoDialog.setPositiveListener(getDeleteTimersClickListener());
        yesNoDialog.showAllowingStateLoss(requireActivity().getSupportFragmentManager(), LDialogFragment.TAG.DELETE_TIMERS_DIALOG.name());
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode,
                                      Menu menu) {
        // Edit and the past-time items are built only for a single selection with loaded groups;
        // otherwise the menu holds only delete.
        if (adapter.getSelectedCount() == 1 && adapter.getGroupCount() > 0) {
            TimeSaverEntry selectedItem = adapter.getSelectedItems().valueAt(0).get(0);
            boolean isEntryRunning = selectedItem.getEntry() != null && selectedItem.getEntry()
                    .getOpenedInterval() != null;
            // There is only one item selected
            menu.add(0, ACTION_EDIT, 0, TranslationService.getTranslation(Translations.MENU_EDIT))
                    .setIcon(R.drawable.ic_action_edit)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            DateTime lastEntryStopTimeBeforeNow = ServiceManager.getEntryService()
                    .getLastEntryStopTimeBefore(DateTime.now());
            boolean isTimerServiceRunning = TimerService.getTimerService().isTimerRunning();
            // While the timer service is running, this is the start of its current entry's open
            // interval; otherwise it is null.
            DateTime lastStartTime = !isTimerServiceRunning ? null : TimerService
                    .getTimerService().getCurrentEntry().getOpenedInterval().getStartTime();

            // Earliest time the past actions may reach. For a running entry it is the service's
            // current start. For a stopped entry it is the later of the last stop before now and
            // that start, or midnight when both are missing.
            DateTime minimumTimerForStartTime = lastStartTime;
            if (!isEntryRunning) {

                //Setup minimum start time
                if (lastEntryStopTimeBeforeNow == null) {
                    if (minimumTimerForStartTime == null) {
                        minimumTimerForStartTime = DateTime.now().withTimeAtStartOfDay();
                    }
                } else if (minimumTimerForStartTime == null
                        || lastEntryStopTimeBeforeNow.isAfter(minimumTimerForStartTime)) {
                    minimumTimerForStartTime = lastEntryStopTimeBeforeNow;
                }
            }

            SubMenu subMenuStart = menu.addSubMenu(0, ACTION_START_STOP_SUB_MENU, 1, "Overflow")
                    .setIcon(R.drawable.btn_startstopinpast);

            // Whole minutes from the limit to now. Last stop 09:03 at 09:07 gives 4, so only the
            // one-minute item appears. With no stop and no running timer at 09:07, it gives 547
            // and all three items appear.
            int minutesTillNow = Minutes.minutesBetween(minimumTimerForStartTime, DateTime.now()).getMinutes();

            //startAtLastStop
            if (!isTimerServiceRunning && lastEntryStopTimeBeforeNow != null) {
                String message = StringUtils.format(
                        TranslationService.getTranslation(Translations.MENU_START_AT_LAST_STOP),
                        DateUtils.getTimeInLocalFormat(lastEntryStopTimeBeforeNow.toLocalTime()));
                subMenuStart.add(0, ACTION_START_AT_LAST_STOP, 0, message);
            }

            //startStopOneMinuteAgo
            if (minutesTillNow >= 1) {
                subMenuStart.add(0, ACTION_START_STOP_ONE_MINUTE_AGO, 0, TranslationService.getTranslation(
                        isEntryRunning ? Translations.MENU_STOP_ONE_MINUTE_AGO
                                : Translations.MENU_START_ONE_MINUTE_AGO));
            }

            //startStopFiveMinutesAgo
            if (minutesTillNow >= 5) {
                subMenuStart.add(0, ACTION_START_STOP_FIVE_MINUTES_AGO, 0,
                        StringUtils.format(TranslationService.getTranslation(
                                isEntryRunning ? Translations.MENU_STOP_MINUTES_AGO
                                        : Translations.MENU_START_MINUTES_AGO), 5));
            }

            //startStopTenMinutesAgo
            if (minutesTillNow >= 10) {
                subMenuStart.add(0, ACTION_START_STOP_TEN_MINUTES_AGO, 0,
                        StringUtils.format(TranslationService.getTranslation(
                                isEntryRunning ? Translations.MENU_STOP_MINUTES_AGO
                                        : Translations.MENU_START_MINUTES_AGO), 10));
            }

            //startStopAt
            subMenuStart.add(0, ACTION_START_STOP_AT, 0,
                    TranslationService.getTranslation(
                            isEntryRunning ? Translations.MENU_STOP_AT
                                    : Translations.MENU_START_AT));
        }

        // Delete is offered for any number of selected entries.
        menu.add(0, ACTION_DELETE, 0, TranslationService.getTranslation(Translations.MENU_DELETE))
                .setIcon(R.drawable.ic_action_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //Hide floating button
        floatingActionButton.setVisibility(View.GONE);

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Leaving action mode turns off adapter selection and clears the field, so the next long
        // press can start a new mode.
        adapter.setSelectable(false);
        actionMode = null;
        //Show floating button
        floatingActionButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode,
                                       Menu menu) {
        // Need to clean up old menu items if they were before
        menu.clear();
        // Reusing onCreateActionMode keeps the menu built in one place, so each prepare reflects
        // the current selection count and timer state.
        onCreateActionMode(mode, menu);
        return true;
    }

    /**
     * Does nothing when the mode has already ended. Nulling the field lets later checks see that
     * no mode is open.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onStop() {
        // Closes any open action mode when the fragment stops.
        finishActionMode();
        super.onStop();
    }

    private DialogInterface.OnClickListener getDeleteTimersClickListener() {
        return (DialogInterface dialog,
                int which) -> {
            // Dismisses the dialog, stamps every selected template with the same lastUsed time,
            // and deletes them all in one call. It then reloads, schedules the debounced sync and
            // ends the action mode.
            dialog.dismiss();
            DateTime date = DateTime.now();
            SparseArray<List<TimeSaverEntry>> selectedItems = adapter.getSelectedItems();
            List<EntryTemplate> timersToDelete = new ArrayList<EntryTemplate>();
            for (int i = 0; i < selectedItems.size(); i++) {
                TimeSaverEntry timeSaverEntry;
                // Walks the child list of each selected group and collects each template across
                // all groups.
                for (int j = 0; j < selectedItems.get(selectedItems.keyAt(i)).size(); j++) {
                    timeSaverEntry = selectedItems.get(selectedItems.keyAt(i)).get(j);
                    timeSaverEntry.getTemplate().setLastUsed(date);
                    timersToDelete.add(timeSaverEntry.getTemplate());
                }
            }
            ServiceManager.getEntryTemplateService().deleteEntryTemplates(timersToDelete);
            LoaderManager.getInstance(this)
                    .restartLoader(com.telvofen.time.loader.LoaderIDs.TIMERS_LOADER.ordinal(), null,
                                   this);
            updateHandler.removeMessages(UPDATE_MSG);
            updateHandler.sendMessageDelayed(updateHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
            finishActionMode();
        };
    }
}
