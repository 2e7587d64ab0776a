/*
 * Drives the dashboard screen: a chart of today's totals (and, on dual-panel devices, week and
 * month totals), a control for the last running timer entry, and shortcuts to add time or open the
 * timers list. onCreate builds the timer updater, the delayed-sync handler and the adapter that
 * the view code later uses, and onCreateView must run before any event handler or resume hook
 * touches the views. updateTimer and updateStatisticView rebuild the timer block and the chart
 * from the entry service, and they are re-run on resume, on successful sync, on notifications and
 * on time changes. Timer start and stop go through the TimerUpdater and then schedule one
 * debounced background sync.
 */
package com.telvofen.time.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvofen.time.activity.MainActivity;
import com.telvofen.time.activity.SingleFragmentActivity;
import com.telvofen.time.analytics.pendo.PendoAnalytics;
import com.telvofen.time.analytics.pendo.PendoAnalyticsFactory;
import com.telvofen.time.async.SyncTimerUpdater;
import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.SyncResult;
import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.TimerUpdater;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.event.DashboardTotalClickEvent;
import com.telvofen.time.ui.event.NotificationsEvent;
import com.telvofen.time.ui.event.StatisticViewSwipeEvent;
import com.telvofen.time.ui.event.TemplateCreatedEvent;
import com.telvofen.time.ui.event.TimeReceiverEvent;
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent;
import com.telvofen.time.ui.fragment.base.SwipeRefreshableFragment;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;
import com.telvofen.time.ui.utils.ShowcaseManager;
import com.telvofen.time.ui.view.NavigationMenuItem;
import com.telvofen.time.ui.view.NoEntriesView;
import com.telvofen.time.ui.view.Timer;
import com.telvofen.time.ui.view.chart.DashboardStatisticChartView;
import com.telvofen.time.ui.view.chart.StatisticChartView;
import com.telvofen.time.ui.view.list.adapter.TimeSaverAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;

public class DashboardFragment extends SwipeRefreshableFragment implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(DashboardFragment.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Bundle key under which onSaveInstanceState stores the visible chart page, so onCreateView
     * can reopen that page after recreation.
     */
    private static final String ARG_STATISTIC_VIEW_PAGE = "statistic_view_page";
    /**
     * Delay in milliseconds between a timer change and the sync it triggers: 2 * 1000 = 2000 ms.
     */
    private static final int UPDATE_DELAY = 2 * 1000;
    private static final int UPDATE_MSG = 0;

    /**
     * Every isDualPanel branch below assumes the inflated layout matches it, because statisticView
     * is cast to DashboardStatisticChartView or StatisticChartView depending on this flag.
     */
    private IDeviceInfo deviceInfo = DeviceUtils.getInstance();

    private ViewGroup mTimerDataHolder;
    private TextView mTimerStatus;
    private Timer mTimer;
    private Entry mTimerEntry;
    private TimerUpdater mTimerUpdater;
    private View statisticView;
    private View layNoEntry, layStatistics;
    private TextView today, addTime, startTimer, viewAllTimers;
    private TimeSaverAdapter.TimesaverEntryViewHolder mTimerViewHolder;
    private SwipeRefreshLayout swipeRefreshLayout;
    private UpdateHandler updateHandler;
    private TextView tvCaption;
    private TimeSaverAdapter templateInformationAdapter;
    private NoEntriesView noEntriesView;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so the updater, the handler and the adapter
        // already exist when the timer listener and event handlers first use them.
        mTimerUpdater = new SyncTimerUpdater(preferencesManager, serverCapabilitiesProvider);

        updateHandler = new UpdateHandler(getActivity(), preferencesManager);

        // The adapter gets an empty list and is only used for fillTimerDescription on the single
        // timer view holder.
        templateInformationAdapter = new TimeSaverAdapter(getActivity(), preferencesManager, serverCapabilitiesProvider, new ArrayList<>());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Initialize the No Entries View.
        noEntriesView = (NoEntriesView) rootView.findViewById(R.id.no_entries_view);
        // The fragment itself handles the no-entries view's new-entry click; onClick treats
        // add_new the same as add_time.
        noEntriesView.setOnNewEntryClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh only schedules a one-time sync; the spinner is stopped later in the
        // SynchronizationCompleteEvent handler, whether or not the sync succeeded.
        swipeRefreshLayout.setOnRefreshListener(new SwipeToRefreshFragmentListener() {
            @Override
            public void refresh() {
                // schedule one time sync
                SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(DashboardFragment.this.getActivity(), DashboardFragment.this.preferencesManager, false);
            }
        });

        // Only the single-panel layout has the caption and arrow, so tvCaption stays null on
        // dual-panel devices and is only read in single-panel branches.
        if(!deviceInfo.isDualPanel()) {
            tvCaption = (TextView) rootView.findViewById(com.telvofen.time.R.id.tv_caption);
            tvCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Code 2 makes the DashboardTotalClickEvent handler open the timesheet on tab
                    // 2 dated today.
                    EventBus.getDefault().post(new DashboardTotalClickEvent(2));

                }
            });
            final View view = rootView.findViewById(com.telvofen.time.R.id.arrow);
            final IconicFontDrawable drawable = new IconicFontDrawable(this.getActivity());
            drawable.setIcon(Icons.ARROW_RIGHT);
            drawable.setIconColor(this.getResources().getColor(com.telvofen.time.R.color.dashboard_arrow));

            // setBackground exists from API 16 (JELLY_BEAN); older devices need the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
        else{
            // The dual-panel caption speaks of this month because updateStatisticView counts that
            // panel's entries over the whole current month.
            noEntriesView.setCaption(TranslationService.getTranslation(Translations.NO_ENTRIES_ENTERED_THIS_MONTH));
        }

        layNoEntry = rootView.findViewById(R.id.lay_no_entries);
        layStatistics = rootView.findViewById(R.id.lay_statistics);

        today = (TextView) rootView.findViewById(R.id.timesheet_day);
        today.setText(TranslationService.getTranslation(deviceInfo.isDualPanel() ? Translations.MY_TIME : Translations.TODAYS_TIMESHEET));

        addTime = (TextView) rootView.findViewById(R.id.add_time);
        // The label switches between add-memo and add-time wording according to the memo-mode
        // preference.
        addTime.setText(TranslationService.getTranslation(preferencesManager.getMemoMode() ? Translations.ADD_MEMO : Translations.ADD_TIME).
            toUpperCase());
        addTime.setOnClickListener(this);

        startTimer = (TextView) rootView.findViewById(R.id.start_timer);

        viewAllTimers = (TextView) rootView.findViewById(R.id.view_all_timers);
        viewAllTimers.setText(TranslationService.getTranslation(Translations.VIEW_ALL_TIMERS).toUpperCase());
        viewAllTimers.setOnClickListener(this);

        mTimer = (Timer) rootView.findViewById(R.id.timer_control);
        mTimerStatus = (TextView) rootView.findViewById(R.id.timer_status);
        mTimerStatus.setText(TranslationService.getTranslation(Translations.CREATE_NEW_TIMER));
        mTimer.setTimerListener(new Timer.TimerListener() {
            @Override
            public void onTimerStopped() {
                // The stopped time is fitted to the timer's elapsed seconds, respecting the
                // server's single-interval capability.
                boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
                TimeSaverEntry entry = new TimeSaverEntry(null, mTimerEntry);
                mTimerUpdater.stopAndFitToTimer(getActivity(), entry, mTimer.getTimeSeconds(), singleInterval);
                mTimer.setRunning(false);
                startTimer.setText(TranslationService.getTranslation(Translations.START_TIMER));
                // The displayed time is recomputed in seconds from the entry's manual adjustment
                // plus its interval total after the updater call, then shown in milliseconds; for
                // example 60 + 1740 = 1800 s becomes 1,800,000 ms.
                long stopTime = mTimerEntry.getManualAdjustment()
                        + IntervalsUtils.getTotalTimeForEntryIntervals(mTimerEntry.getIntervals(), singleInterval);
                mTimer.setTime(stopTime * 1000L);

                // Schedule a sync shortly after the timer change.
                updateHandler.removeMessages(UPDATE_MSG);
                updateHandler.sendMessageDelayed(updateHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
            }

            @Override
            public void onTimerStarted() {
                // With no last running entry there is nothing to resume, so the else branch opens
                // template creation with start_timer set and resets the control to stopped.
                if (mTimerEntry != null) {
                    TimeSaverEntry entry = new TimeSaverEntry(null, mTimerEntry);
                    try {
                        mTimerUpdater.startTimer(getActivity(), entry);
                        mTimer.setRunning(true);
                        startTimer.setText(TranslationService.getTranslation(Translations.CURRENT_TIMER));

                        // Schedule a sync shortly after the timer change.
                        updateHandler.removeMessages(UPDATE_MSG);
                        updateHandler.sendMessageDelayed(updateHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
                    } catch (DayMaxReachedException e) {
                        mTimer.setRunning(false);
                    }
                } else {
                    Bundle bundle = new Bundle(1);
                    bundle.putBoolean("start_timer", true);
                    startSingleFragmentActivity(CreateOrEditTimerTemplateFragment.class, bundle);
                    mTimer.setRunning(false);
                    startTimer.setText(TranslationService.getTranslation(Translations.START_TIMER));
                }
            }
        });

        // The holder is filled from the dashboard's own views so the shared adapter code can write
        // the timer's caption, client, matter and no-description text.
        mTimerViewHolder = new TimeSaverAdapter.TimesaverEntryViewHolder();
        mTimerViewHolder.captionTv = (TextView) rootView.findViewById(R.id.timer_caption);
        mTimerViewHolder.clientTv = (TextView) rootView.findViewById(com.telvofen.time.R.id.client);
        mTimerViewHolder.matterTv = (TextView) rootView.findViewById(com.telvofen.time.R.id.matter);
        mTimerViewHolder.noAnyDescriptionTv = (TextView) rootView.findViewById(com.telvofen.time.R.id.no_any_description);
        mTimerViewHolder.noAnyDescriptionTv.setText(TranslationService.getTranslation(Translations.NO_DESCRIPTION));
        mTimerDataHolder = (ViewGroup) rootView.findViewById(R.id.timerDataHolder);

        // Must run after mTimer, startTimer, mTimerStatus, mTimerDataHolder and the holder are
        // assigned, since updateTimer writes to all of them.
        updateTimer();

        statisticView = rootView.findViewById(R.id.statistic_view);
        // A saved page from onSaveInstanceState wins; on a fresh creation the page comes from the
        // data category stored when the user last swiped the chart.
        if(deviceInfo.isDualPanel()) {
            ((DashboardStatisticChartView) statisticView).init(getChildFragmentManager(),
                savedInstanceState != null ?
                    savedInstanceState.getInt(ARG_STATISTIC_VIEW_PAGE) : preferencesManager.getDataCategory());
        }
        else{
            ((StatisticChartView) statisticView).init(
                getChildFragmentManager(),
                savedInstanceState != null ? savedInstanceState.getInt(ARG_STATISTIC_VIEW_PAGE) : preferencesManager
                    .getDataCategory(), 1);
        }

        final PendoAnalytics pendoAnalytics = PendoAnalyticsFactory.INSTANCE.getPendoAnalytics();
        // The analytics instance may be null, in which case user info is simply not set.
        if( pendoAnalytics != null ) {
            pendoAnalytics.setUserInfo();
        }
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(StatisticViewSwipeEvent event){
        // Persisting the swiped page as the data category makes the next fresh onCreateView open
        // the chart on the same page.
        preferencesManager.putDataCategory(event.getCategory());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(TemplateCreatedEvent event){
        // A new template may have created the entry the timer should show, so the timer block is
        // rebuilt.
        updateTimer();
    }

    /**
     * Rebuilds the timer block from the last running entry: with an entry it shows its time,
     * description and running state; with none it shows the create-timer status, zero time and the
     * start label.
     */
    private void updateTimer() {
        boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        mTimerEntry = ServiceManager.getEntryService().getLastRunningEntry(singleInterval);
        if (mTimerEntry != null) {

            // The entry is refreshed through the entry service before its intervals and adjustment
            // are read for the displayed time.
            ServiceManager.getEntryService().refreshEntry(mTimerEntry);

            // The template matching the entry for today supplies the description; if none exists a
            // new template for the current timekeeper and operator is used.
            EntryTemplate entryTemplate = ServiceManager.getEntryTemplateService().getTemplateForEntry(mTimerEntry, LocalDate.now());

            if (entryTemplate == null) {
                entryTemplate = ServiceManager.getEntryTemplateService().getNewEntryTemplate(preferencesManager.getTimekeeperId(),
                    preferencesManager.getOperatorId());
            }

            long totalTime = mTimerEntry.getManualAdjustment()
                    + IntervalsUtils.getTotalTimeForEntryIntervals(mTimerEntry.getIntervals(), false, singleInterval);
            mTimer.setTime(totalTime * 1000L);
            // The entry's client and matter overwrite the template's, so the description always
            // shows those of the entry itself.
            entryTemplate.setClient(mTimerEntry.getClient());
            entryTemplate.setMatter(mTimerEntry.getMatter());
            templateInformationAdapter.fillTimerDescription(mTimerViewHolder, entryTemplate);
            mTimerDataHolder.setVisibility(View.VISIBLE);
            mTimerStatus.setVisibility(View.GONE);

            // An opened interval means the entry is still timing, so the control runs and shows
            // the current-timer label.
            if (mTimerEntry.getOpenedInterval() != null) {
                mTimer.setRunning(true);
                startTimer.setText(TranslationService.getTranslation(Translations.CURRENT_TIMER));

            } else {
                mTimer.setRunning(false);
                startTimer.setText(TranslationService.getTranslation(Translations.START_TIMER));
            }

        } else {
            mTimer.setRunning(false);
            mTimer.setTime(0);
            mTimerStatus.setVisibility(View.VISIBLE);
            mTimerDataHolder.setVisibility(View.GONE);
            startTimer.setText(TranslationService.getTranslation(Translations.START_TIMER));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are re-read on every resume, so entries added elsewhere appear on return.
        updateStatisticView();

        // The highlight is posted on the timer view 300 ms later so it runs on the UI thread after
        // the button has been laid out.
        mTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowcaseManager.highlightSingle(getActivity(), mTimer.getButton(), preferencesManager, 0,
                    TranslationService.getTranslation(Translations.HIGHLIGHT_START_AND_STOP), "DashboardFragment");
            }
        }, 300);
    }

    /**
     * true shows the no-entries layout and hides both the statistics block and the add-time
     * button; false does the reverse.
     */
    private void showOrHideNoEntriesView(boolean hideStatistics) {
        layStatistics.setVisibility(hideStatistics ? View.GONE : View.VISIBLE);
        addTime.setVisibility(hideStatistics ? View.GONE : View.VISIBLE);
        layNoEntry.setVisibility(hideStatistics ? View.VISIBLE : View.GONE);
    }

    private void updateStatisticView() {

        //check is some entries exists
        long totalEntries;
        // Dual panel counts entries from day 1 to the last day of the current month (for a 30-day
        // month, days 1 to 30); single panel counts only today.
        if(deviceInfo.isDualPanel()) {
            LocalDate dateStart = LocalDate.now().withDayOfMonth(1);
            LocalDate dateFinish = dateStart.dayOfMonth().withMaximumValue();
            totalEntries = ServiceManager.getEntryService().getEntriesCountByPeriod(dateStart, dateFinish);
        }
        else {
            LocalDate now = LocalDate.now();
            totalEntries = ServiceManager.getEntryService().getEntriesCountByPeriod(now, now);
        }

        if(totalEntries > 0) {
            showOrHideNoEntriesView(false);
        }
        else {
            showOrHideNoEntriesView(true);
            // With no entries the charts are not loaded at all, so the statistic view keeps
            // whatever it showed before.
            return;
        }

        boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();

        final List<StatisticChartView.StatisticPageData> dayStatistic = ServiceManager.getEntryService().getStatisticPageData(LocalDate.now(),
                LocalDate.now(), singleInterval);

        for (StatisticChartView.StatisticPageData chartItem : dayStatistic) {
            if(!deviceInfo.isDualPanel()){
                // On single panel the total moves into the caption and the total is cleared;
                // tvCaption later shows that caption.
                chartItem.setCaption(chartItem.getTotalValue());
                chartItem.setTotalValue("");
            }
            // Each day chart gets a minimum value of 8; the week charts below get 5 * 8 = 40 and
            // the month charts 8 per day, e.g. 31 * 8 = 248 for a 31-day month.
            chartItem.setMinValue(8);
        }

        if(deviceInfo.isDualPanel()) {
            // The week that the week block's caption names and its click opens in the timesheet.
            LocalDate startDate = DateUtils.getStartDateOfWeek(LocalDate.now());
            List<StatisticChartView.StatisticPageData> weekStatistic = ServiceManager.getEntryService().getStatisticPageData(
                    startDate, startDate.plusDays(6), singleInterval);

            for (StatisticChartView.StatisticPageData chartItem : weekStatistic) {
                chartItem.setMinValue(5 * 8);
            }

            // startDate is reused for the month range, from day 1 to the month's last day.
            startDate = LocalDate.now().withDayOfMonth(1);
            List<StatisticChartView.StatisticPageData> monthStatistic = ServiceManager.getEntryService().getStatisticPageData(
                    startDate, startDate.dayOfMonth().withMaximumValue(), singleInterval);

            for (StatisticChartView.StatisticPageData chartItem : monthStatistic) {
                chartItem.setMinValue(startDate.dayOfMonth().getMaximumValue() * 8);
            }

            List<StatisticChartView.StatisticPageData[]> statisticData = new ArrayList<>();
            // Each page holds day, week and month data for the same index, so each of the three
            // lists must contain at least two items.
            statisticData.add(new StatisticChartView.StatisticPageData[]{dayStatistic.get(0), weekStatistic.get(0), monthStatistic.get(0)});
            statisticData.add(new StatisticChartView.StatisticPageData[]{dayStatistic.get(1), weekStatistic.get(1), monthStatistic.get(1)});

            ((DashboardStatisticChartView) statisticView).update(statisticData);
        }
        else{
            // Caption comes from the first day page, which on single panel now carries that page's
            // total value.
            tvCaption.setText(dayStatistic.get(0).getCaption());
            ((StatisticChartView) statisticView).update(dayStatistic);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // statisticView is null until onCreateView has run, so nothing is saved before the view
        // exists.
        if (statisticView != null) {
            outState.putInt(ARG_STATISTIC_VIEW_PAGE,
                deviceInfo.isDualPanel() ? ((DashboardStatisticChartView) statisticView).getCurrentItem() :
                    ((StatisticChartView) statisticView).getCurrentItem());
        }
    }

    /**
     * Notify that synchronization was completed.
     *
     * @param event event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void on(SynchronizationCompleteEvent event) {
        // The base handler runs first; the spinner is then stopped on every completion, including
        // failed syncs.
        super.on(event);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // Views are only rebuilt when the fragment is resumed and the sync succeeded; onResume
        // refreshes the chart otherwise.
        if (isResumed() && event.succeed()) {
            updateStatisticView();
            updateTimer();

            SyncResult syncResult = event.getResult();
            if (syncResult != null && event.isShowSyncResult()) {
                int uploadedEntriesCount = syncResult.getReleasedEntries();
                int failedEntriesCount = syncResult.getUnreleasedEntries();
                // A toast appears only when some entries failed to release; with 3 released and 2
                // unreleased the message gets 2 and 5, and a total of 1 can only mean one failure,
                // which uses the single-entry message.
                int syncEntriesCount = uploadedEntriesCount + failedEntriesCount;
                if (failedEntriesCount > 0) {
                    String resultMessage = syncEntriesCount == 1 ? TranslationService.getTranslation(Translations.SYNC_SINGLE_RESULT_MESSAGE) : TranslationService.getTranslation(Translations.SYNC_RESULT_MESSAGE, failedEntriesCount, syncEntriesCount);
                    Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Remote notification received.
     *
     * @param event event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(NotificationsEvent event) {
        // Only notification code 0 triggers a refresh, and only once statisticView exists, i.e.
        // after onCreateView.
        if (event.getCode() == 0 && statisticView != null) {
            updateStatisticView();
            updateTimer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(TimeReceiverEvent event) {
        // mTimerDataHolder is null before onCreateView, so time events arriving earlier are
        // ignored.
        if (mTimerDataHolder != null) {
            updateTimer();
        }
    }

    @Override
    protected boolean useEventBus() {
        // Returning true makes the base class register this fragment for the @Subscribe handlers
        // here.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(DashboardTotalClickEvent event){
        Bundle bundle = new Bundle();

        int selectedTab;
        LocalDate date;
        // Code 2 opens tab 2 at today, code 1 opens tab 1 at the start of the current week, and
        // any other code opens tab 0 at the first day of the month.
        if(event.getCode() == 2){
            selectedTab = 2;
            date = LocalDate.now();
        }
        else if(event.getCode() == 1){
            selectedTab = 1;
            date = DateUtils.getStartDateOfWeek(LocalDate.now());
        }
        else{
            selectedTab = 0;
            date = LocalDate.now().withDayOfMonth(1);
        }

        bundle.putInt("selected_tab", selectedTab);
        // The start date travels as a Serializable LocalDate under the timesheetStartDate key,
        // next to the selected tab index.
        bundle.putSerializable("timesheetStartDate", date);

        ((MainActivity)getActivity()).selectMenuItemManually(NavigationMenuItem.TIMESHEET, bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons open EntryDetailsFragment in a SingleFragmentActivity with a new entry for
        // today, created for the current timekeeper and operator.
        if (id == com.telvofen.time.R.id.add_new || id == R.id.add_time) {
            Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
            intent.putExtra("fragment", EntryDetailsFragment.class);

            boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            Entry newEntry = ServiceManager.getEntryService().getNewEntry(LocalDate.now(), preferencesManager.getTimekeeperId(),
                    preferencesManager.getOperatorId(), singleInterval);

            intent.putExtra("entry", newEntry);
            getActivity().startActivity(intent);
        } else if (id == R.id.view_all_timers) {
            Bundle bundle = new Bundle();
            // The opened_from_menu flag is passed to the timers screen along with the menu
            // selection.
            bundle.putBoolean("opened_from_menu", true);
            ((MainActivity) getActivity()).selectMenuItemManually(NavigationMenuItem.TIMERS, bundle);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return TranslationService.getTranslation(Translations.DASHBOARD_CAPTION);
    }

    /**
     * Static with weak references so a pending delayed message holds neither the activity nor the
     * preferences manager; created in onCreate, it binds to the main thread's looper.
     */
    private static class UpdateHandler extends Handler {
        private WeakReference<Context> contextReference;
        private WeakReference<PreferencesManager> preferencesWeakReference;

        public UpdateHandler(Context context, PreferencesManager preferencesManager) {
            contextReference = new WeakReference<>(context);
            preferencesWeakReference = new WeakReference<>(preferencesManager);
        }

        @Override
        public void handleMessage(Message msg) {
            // If either referent has been collected, the delayed sync is skipped rather than
            // scheduled without a context or preferences.
            if (contextReference.get() != null && preferencesWeakReference.get() != null) {
                SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(contextReference.get(), preferencesWeakReference.get());
            }
        }
    }
}
