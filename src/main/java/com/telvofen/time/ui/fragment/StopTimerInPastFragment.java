/*
 * Lets the user choose a past date and time at which to stop an entry's opened interval, shows
 * per-day totals for that choice, and applies the choice through OvernightTimersService. onCreate
 * takes the entry and the initial stop date and time from saved state or from the arguments.
 * onCreateView builds the captions and wires the date and time pickers, whose listeners write the
 * volatile selection fields and call updateTimePickerView. updateTimePickerView clamps the time,
 * refreshes the stop caption and rebuilds the totals rows through createTotals and
 * getAvailableHours. Each handled menu action reloads opened-interval entries and schedules a
 * sync, then finishes the activity, either at once or after a warning about corrected entries.
 */
package com.telvofen.time.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.ViewModelProvider;

import com.telvofen.time.R;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.service.impl.OvernightTimersService;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;
import com.telvofen.time.ui.event.CloseActivityEvent;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.view.DatePickerView;
import com.telvofen.time.ui.view.TimePickerView;
import com.telvofen.time.viewmodel.EntryViewModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Seconds;

public final class StopTimerInPastFragment extends BaseFragment {

    public static final String TAG_2 = StopTimerInPastFragment.class.getName();
    /**
     * The same key is read from the fragment arguments and from the saved-state bundle, so callers
     * must put the Entry under it.
     */
    public static final String ARG_ENTRY = "entry";
    private static final String ARG_DATE = "date";
    private static final String ARG_TIME = "time";
    /**
     * Item ids for the two menu entries added in code; onOptionsItemSelected compares against them
     * before it checks action_save.
     */
    private static final int MI_STOP_TIMER_NOW = 0;
    private static final int MI_LEAVE_TIMER_RUNNING = 1;

    private TextView startTime;
    private TextView stopTime;
    private TextView clientTv;
    private TextView matterTv;
    private DatePickerView datePickerView;
    private TimePickerView timePickerView;
    private LinearLayout totalHoursLayout;
    /**
     * The adapter holds this same list instance, so rows that createTotals adds are what the
     * adapter counts and renders.
     */
    private List<TotalHoursAdapter.TotalHourHolder> totalHours;
    private TotalHoursAdapter totalHoursAdapter;
    /**
     * Both start fields hold the opened interval's start in the device's default zone.
     * entryStartTime supplies the time of day for the caption and the clamp, and startTimeInLocal
     * supplies the start date for the picker ranges.
     */
    private DateTime entryStartTime;
    private DateTime startTimeInLocal;
    private Entry entry;

    // Parameters for the datePickerView.setDate
    private volatile LocalDate datePickerSelectedDate;
    // Parameters for the timePickerView.setTime
    private volatile LocalTime timePickerSelectedTime;

    private PreferencesManager preferencesManager;
    private ServerCapabilitiesProvider serverCapabilitiesProvider;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created from the activity here and used by every later callback, so onCreate must run
        // before the view or the menu is built.
        preferencesManager = new PreferencesManager(getActivity());
        serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferencesManager);

        // On recreation the bundle wins over the arguments, so the user's picked date and time
        // survive. The start times are always derived again from the entry and are never saved.
        if (savedInstanceState != null) {
            entry = (Entry) savedInstanceState.getSerializable(ARG_ENTRY);
            entryStartTime = entry.getOpenedInterval().getStartTime().withZone(DateTimeZone.getDefault());
            startTimeInLocal = entry.getOpenedInterval().getStartTime().withZone(DateTimeZone.getDefault());
            datePickerSelectedDate = (LocalDate) savedInstanceState.getSerializable(ARG_DATE);
            timePickerSelectedTime = (LocalTime) savedInstanceState.getSerializable(ARG_TIME);
        } else {
            entry = (Entry) getArguments().getSerializable(ARG_ENTRY);
            entryStartTime = entry.getOpenedInterval().getStartTime().withZone(DateTimeZone.getDefault());
            startTimeInLocal = entry.getOpenedInterval().getStartTime().withZone(DateTimeZone.getDefault());

            // With isUsingRekoop the proposed stop is now. Otherwise it is exactly one day after
            // the start: a start at 21:30 on the 3rd proposes 21:30 on the 4th.
            if (preferencesManager.isUsingRekoop()) {
                datePickerSelectedDate = LocalDate.now();
                timePickerSelectedTime = LocalTime.now();
            } else {
                // This local variable hides the field, so the field keeps the unshifted start and
                // only the pickers receive the shifted value.
                DateTime startTimeInLocal = entry.getOpenedInterval().getStartTime().withZone(DateTimeZone.getDefault());
                startTimeInLocal = startTimeInLocal.plusDays(1);
                datePickerSelectedDate = startTimeInLocal.toLocalDate();
                timePickerSelectedTime = startTimeInLocal.toLocalTime();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View containerView = inflater.inflate(R.layout.fragment_overnight_timer, container, false);

        ((TextView) containerView.findViewById(R.id.start_time_tv))
                .setText(TranslationService.getTranslation(Translations.START_TIME));
        ((TextView) containerView.findViewById(R.id.stop_time_tv))
                .setText(TranslationService.getTranslation(Translations.STOP_TIME));

        // The name/id display mode comes from preferences, falling back to the NAME_ID id, and the
        // validation regex comes from settings.
        final IdNameFormatter idNameFormatter = new IdNameFormatter(
                preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.getId()), SettingsService.validationIdRegex());

        clientTv = (TextView) containerView.findViewById(R.id.entry_client);
        matterTv = (TextView) containerView.findViewById(R.id.entry_matter);

        // The matter is formatted only when a client exists. Without a client, both captions are
        // blanked.
        if (entry.getClient() != null) {
            clientTv.setText(idNameFormatter.format(entry.getClient().getIdentifier(),
                    entry.getClient().getName()));
            matterTv.setText(idNameFormatter.format(entry.getMatter()));
        } else {
            clientTv.setText("");
            matterTv.setText("");
        }

        startTime = (TextView) containerView.findViewById(R.id.start_time);
        startTime.setText(DateUtils.getDateCaption(entryStartTime,
                DateUtils.getDateInLocalFormat(entryStartTime.toLocalDate())) + " " +
                DateUtils.getTimeInLocalFormat(entryStartTime.toLocalTime()));

        stopTime = (TextView) containerView.findViewById(R.id.stop_time);
        // Uses the same caption format that updateTimePickerView rebuilds after every change.
        stopTime.setText(DateUtils.getDateCaption(datePickerSelectedDate,
                DateUtils.getDateInLocalFormat(datePickerSelectedDate)) + " " +
                DateUtils.getTimeInLocalFormat(timePickerSelectedTime));

        totalHoursLayout = (LinearLayout) containerView.findViewById(R.id.total_hours_layout);
        // The totals list starts empty here and stays empty until updateTimePickerView first runs.
        totalHours = new ArrayList<>();
        totalHoursAdapter = new TotalHoursAdapter(getActivity(), totalHours);

        timePickerView = containerView.findViewById(R.id.stop_time_picker);
        // A callback carrying the stored time does nothing. When a changed time is clamped,
        // setTime reports the raised time back here, and this second pass stores it and runs the
        // update again.
        timePickerView.setup(timePickerSelectedTime, localTime -> {
            if (!timePickerSelectedTime.isEqual(localTime)) {
                timePickerSelectedTime = localTime;
                updateTimePickerView(localTime);
            }
        });

        // When the picked date is today, the adapter is reset with the current time as its second
        // argument. The first argument is the entry's start time only when the start date is also
        // today, and null otherwise.
        if (datePickerSelectedDate.isEqual(LocalDate.now())) {
            timePickerView.resetAdapter(
                    datePickerSelectedDate.isEqual(startTimeInLocal.toLocalDate()) ? entryStartTime.toLocalTime() : null, LocalTime.now());
        }

        datePickerView = (DatePickerView) containerView.findViewById(R.id.stop_date_picker);
        DatePickerView.OnDateChanged onDateChanged = new DatePickerView.OnDateChanged() {
            @Override
            public void onDateChanged(LocalDate localDate) {
                // On a new date the time picker is reset by the same rule as at creation,
                // generalised: the start time is passed only on the start date and the current
                // time only for today. The picker's own time is read back afterwards because the
                // reset may have moved it.
                if (!datePickerSelectedDate.isEqual(localDate)) {
                    datePickerSelectedDate = localDate;
                    timePickerView.resetAdapter(
                            datePickerSelectedDate.isEqual(startTimeInLocal.toLocalDate()) ? entryStartTime.toLocalTime() : null,
                            datePickerSelectedDate.isEqual(LocalDate.now()) ? LocalTime.now() : null);

                    timePickerSelectedTime = timePickerView.getTime();
                    updateTimePickerView(timePickerSelectedTime);
                }
            }
        };

        if (preferencesManager.isUsingRekoop()) {
            // The day count runs from the start date to today; a start three days back gives 3,
            // with today as the reference date.
            int days = Days.daysBetween(startTimeInLocal.toLocalDate(), LocalDate.now()).getDays();
            datePickerView.setup(days, 0, LocalDate.now(), onDateChanged);
        } else {
            // Outside isUsingRekoop, the date range is anchored at the start date with a span
            // argument of 1.
            datePickerView.setupIntervalInPast(startTimeInLocal.toLocalDate(), 1, onDateChanged);
        }
        // View.post queues the call until the picker is attached and the current message has run,
        // instead of setting the date during onCreateView.
        datePickerView.post(() -> datePickerView.setDate(datePickerSelectedDate));
        return containerView;
    }

    @Override
    protected String getTitle() {
        return TranslationService.getTranslation(Translations.STOP_TIMER_IN_PAST);
    }

    @Override
    protected boolean hasOptionMenu() {
        return true;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_overnight_timer, menu);
        // "Stop now" is added only for a timer that started today or yesterday. "Leave running"
        // additionally needs isUsingRekoop.
        if (DateUtils.isYesterday(entryStartTime.toLocalDate()) || DateUtils.isToday(entryStartTime.toLocalDate())) {
            MenuItem miStopNow = menu.add(0, MI_STOP_TIMER_NOW, 0, TranslationService.getTranslation(Translations.STOP_TIMER_NOW));
            MenuItemCompat.setShowAsAction(miStopNow, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            if (preferencesManager.isUsingRekoop()) {
                MenuItem miLeaveRunning = menu.add(0, MI_LEAVE_TIMER_RUNNING, 0, TranslationService.getTranslation(Translations.LEAVE_TIMER_RUNNING));
                MenuItemCompat.setShowAsAction(miLeaveRunning, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The single-interval capability is passed to every service call and also chooses the
        // wording of the warning.
        boolean onStopEntryCorrection = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        List<String> entriesEdited;
        int itemId = item.getItemId();
        if (itemId == MI_STOP_TIMER_NOW) {
            entriesEdited = OvernightTimersService.stopTimerNow(entry.getId(), onStopEntryCorrection);
        } else if (itemId == MI_LEAVE_TIMER_RUNNING) {
            entriesEdited = OvernightTimersService.leaveTimerRunning(getActivity(), entry.getId(), preferencesManager.getOperatorId(), onStopEntryCorrection);
        } else if (itemId == com.telvofen.time.ui.R.id.action_save) {
            // Saves with the picked date and time as they stand, which are the values that
            // updateTimePickerView last clamped.
            entriesEdited = OvernightTimersService.stopTimerInPast(entry.getId(),
                    datePickerSelectedDate, timePickerSelectedTime, onStopEntryCorrection);
        } else {
            return false;
        }
        // A fresh EntryViewModel from NewInstanceFactory triggers the reload of entries with
        // opened intervals.
        new ViewModelProvider.NewInstanceFactory().create(EntryViewModel.class).loadEntriesWithOpenedIntervals();
        // The sync is scheduled after every handled action, whether or not entries were corrected.
        SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager, 1);
        // A non-empty result is joined with ", " into a warning. One item and several items use
        // different translations, and both receive the day maximum hours.
        if (!entriesEdited.isEmpty()) {
            String message;
            if (entriesEdited.size() == 1) {
                message = TranslationService.getTranslationOvernightTimerDayMaxEntry(onStopEntryCorrection,
                        SettingsService.getDayMaxHours(), TextUtils.join(", ", entriesEdited));
            } else {
                message = TranslationService.getTranslationOvernightTimerDayMaxEntries(onStopEntryCorrection,
                        SettingsService.getDayMaxHours(), TextUtils.join(", ", entriesEdited));
            }
            WarningDialog warningDialog = new WarningDialog();
            warningDialog.setMessage(message);
            // With a warning, the activity is finished once the warning is read.
            warningDialog.setOnPositiveClickListener((dialog, which) -> getActivity().finish());
            warningDialog.showAllowingStateLoss(getChildFragmentManager(),
                    LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name());
            // Returning here leaves the activity open until the warning's positive button finishes
            // it.
            return true;
        }
        getActivity().finish();
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(final CloseActivityEvent event) {
        getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the entry and the two picked values are stored. onCreate rebuilds everything else
        // from them.
        outState.putSerializable(ARG_ENTRY, entry);
        outState.putSerializable(ARG_DATE, datePickerSelectedDate);
        outState.putSerializable(ARG_TIME, timePickerSelectedTime);
    }

    private void updateTimePickerView(LocalTime localTime) {
        // The clamp applies only when the picked date equals the entry's work date. With a start
        // at 14:40, a pick of 13:10 is raised to 14:10. That pick is reported back through the
        // listener, and on the second pass the same hour with minute 10 below 40 raises it to
        // 14:40.
        if (datePickerSelectedDate.isEqual(entry.getWorkDate())) {
            // Only the hour, or the minute within the same hour, is raised on the picker, which
            // tells its listener: timePickerSelectedTime and the caption below take the raised time.
            if (entryStartTime.getHourOfDay() > localTime.getHourOfDay()) {
                timePickerView.setTime(localTime.withHourOfDay(entryStartTime.getHourOfDay()));
            } else if (entryStartTime.getHourOfDay() == localTime.getHourOfDay()
                    && entryStartTime.getMinuteOfHour() > localTime.getMinuteOfHour()) {
                timePickerView.setTime(localTime.withMinuteOfHour(entryStartTime.getMinuteOfHour()));
            }
        }

        stopTime.setText(DateUtils.getDateCaption(datePickerSelectedDate,
                DateUtils.getDateInLocalFormat(datePickerSelectedDate)) + " " +
                DateUtils.getTimeInLocalFormat(timePickerSelectedTime));

        // The stop instant is built in the default zone from the picked date and time.
        DateTime stopTimeDateTime = datePickerSelectedDate.toDateTime(timePickerSelectedTime);
        totalHours.clear();
        // The start comes from the opened interval converted to local time, and the day split uses
        // the entry's own timezone offset.
        createTotals(entry.getOpenedInterval().convertToLocal().getStartTime(), stopTimeDateTime,
                DateUtils.fromOffset(entry.getTimezone()));
        totalHoursAdapter.notifyDataSetChanged();
        // The rows are rebuilt by asking the adapter for each view with no recycling, because the
        // LinearLayout is not an AdapterView.
        totalHoursLayout.removeAllViews();
        for (int i = 0; i < totalHoursAdapter.getCount(); i++) {
            View view = totalHoursAdapter.getView(i, null, totalHoursLayout);
            totalHoursLayout.addView(view);
        }
    }

    /**
     * Builds one row per day shown. Start and stop are first compared by calendar date in the
     * given zone. A same-day span gives one row capped by getAvailableHours, and a longer span
     * gives a capped first-day row followed by rows for the following days.
     */
    private void createTotals(final DateTime start, final DateTime stop, final DateTimeZone timezone) {
        final DateTime startDate = start.withZone(timezone);
        final DateTime stopDate = stop.withZone(timezone);
        // Same day: the single row is the stop time of day, capped by what the day maximum still
        // allows.
        if (startDate.toLocalDate().equals(stopDate.toLocalDate())) {
            long total = getAvailableHours(entry, stopDate.toLocalTime());
            totalHours.add(new TotalHoursAdapter.TotalHourHolder(
                    DateUtils.getDateCaption(startDate.toLocalDate(), DateUtils.getDateInLocalFormat(startDate.toLocalDate())),
                    DateUtils.getDateStringFromLong(total, SettingsService.getDisplayTimeMode())
                            + " " + TranslationService.getTranslation(Translations.HOUR_SHORT)));
        } else {
            // Three anchors on the start's date: midnight and 23:59:59 in the default zone, and
            // midnight in the entry's zone.
            final DateTime startLocalDate = start.toLocalDate().toDateTime(new LocalTime(0, 0, 0));
            final DateTime endLocalDate = start.toLocalDate().toDateTime(new LocalTime(23, 59, 59));
            final DateTime startLocalDayDate = start.toLocalDate().toDateTime(new LocalTime(0, 0, 0), timezone);

            // The first day is counted up to 23:59:59 and capped by the day maximum.
            long total = getAvailableHours(entry, new LocalTime(23, 59, 59));
            totalHours.add(new TotalHoursAdapter.TotalHourHolder(
                    DateUtils.getDateCaption(startDate.toLocalDate(), DateUtils.getDateInLocalFormat(startDate.toLocalDate())),
                    DateUtils.getDateStringFromLong(total, SettingsService.getDisplayTimeMode())
                            + " " + TranslationService.getTranslation(Translations.HOUR_SHORT)));

            // The day count runs from the start date in the entry zone to the stop's own date, so
            // a stop two calendar days later gives 2.
            int days = Days.daysBetween(startDate.toLocalDate(), stop.toLocalDate()).getDays();
            LocalDate date = startDate.toLocalDate();
            if (days == 1) {
                date = date.plusDays(1);
                // LocalDate.toDateTime(instant) keeps the base instant's time and zone, giving
                // midnight of the next day in the entry zone. A stop at 09:15 that day, with zones
                // equal, yields 33300 seconds, and this row is not capped.
                total = Seconds.secondsBetween(date.toDateTime(startLocalDayDate).withZone(DateTimeZone.getDefault()), stop).getSeconds();
                totalHours.add(new TotalHoursAdapter.TotalHourHolder(
                        DateUtils.getDateCaption(date, DateUtils.getDateInLocalFormat(date)),
                        DateUtils.getDateStringFromLong(total, SettingsService.getDisplayTimeMode())
                                + " " + TranslationService.getTranslation(Translations.HOUR_SHORT)));
            } else {
                for (int i = 1; i <= days; i++) {
                    date = date.plusDays(1);
                    if (i == 1) {
                        // The second day measures from the start day's midnight in the entry zone
                        // to 23:59:59 in the default zone, which is 86399 seconds when both zones
                        // agree.
                        total = Seconds.secondsBetween(startLocalDayDate.withZone(DateTimeZone.getDefault()), endLocalDate).getSeconds();
                        String dateText = DateUtils.getDateCaption(date, DateUtils.getDateInLocalFormat(date));
                        String totalText = DateUtils.getDateStringFromLong(total, SettingsService.getDisplayTimeMode())
                                + " " + TranslationService.getTranslation(Translations.HOUR_SHORT);
                        String range = "";
                        // For more than two days, the second-day row becomes a range label with a
                        // total of "24h". With days = 4 it covers start+1 to start+3, and the loop
                        // adds only the last row, for start+4.
                        if (days > 2) {
                            range = " - " + DateUtils.getDateCaption(date.plusDays(days - 2));
                            totalText = "24h";
                        }
                        totalHours.add(new TotalHoursAdapter.TotalHourHolder(
                                dateText + range,
                                totalText));
                    } else if (i == days) {
                        // The last day counts from 00:00 to the stop time of day; a stop at 08:30
                        // gives 30600 seconds.
                        total = Seconds.secondsBetween(startLocalDate.toLocalTime(), stop.toLocalTime()).getSeconds();
                        totalHours.add(new TotalHoursAdapter.TotalHourHolder(
                                DateUtils.getDateCaption(date, DateUtils.getDateInLocalFormat(date)),
                                DateUtils.getDateStringFromLong(total, SettingsService.getDisplayTimeMode())
                                        + " " + TranslationService.getTranslation(Translations.HOUR_SHORT)));
                    }
                }
            }
        }

    }

    /** Available time in seconds for the opened interval, up to the stop-time */
    private long getAvailableHours(Entry entry, LocalTime stopTime) {
        // remove opened interval to get the correct totals
        List intervals = new ArrayList<>(entry.getIntervals());
        // Removing the opened interval from a copy leaves the entry's own list untouched, so only
        // closed intervals are summed.
        intervals.remove(entry.getOpenedInterval());
        boolean onStopEntryCorrection =
                serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        long intervalsTotal = IntervalsUtils.getTotalTimeForEntryIntervals(
                intervals, onStopEntryCorrection);

        // The time this entry already holds, namely its manual adjustment plus its closed
        // intervals.
        long totalDayAmountInSeconds = entry.getManualAdjustment() + intervalsTotal;

        // The time booked on the same work date by every other entry.
        final long totalDayWithoutAdjustmentSeconds = ServiceManager.getEntryService().getDayAmountWithoutEntry(
                entry.getWorkDate(), entry.getId(), onStopEntryCorrection);
        final long dayMaxSeconds = SettingsService.getDayMaxHours() * 3600;

        // To get the max available time to add to the current entry
        final long availableTimeSeconds = dayMaxSeconds - totalDayWithoutAdjustmentSeconds - totalDayAmountInSeconds;
        // Compares time of day only, from the opened interval's start to the given stop time, so
        // the dates are ignored.
        long stopBeforePauseAmount = Seconds.secondsBetween(entry.getOpenedInterval().getStartTime().toLocalTime(), stopTime).getSeconds();

        // If the day is already over its maximum, nothing more is counted for this entry.
        if (availableTimeSeconds < 0) {
            return 0;
        }
        // Otherwise the elapsed time is returned up to what remains. With 7200 s free, an elapsed
        // 9000 s is cut to 7200.
        if (stopBeforePauseAmount <= availableTimeSeconds) {
            return stopBeforePauseAmount;
        }

        return availableTimeSeconds;
    }

    /**
     * Adapter over the fragment's shared totals list, used only to produce row views by position.
     */
    private static class TotalHoursAdapter extends BaseAdapter {

        private Context context;
        private List<TotalHourHolder> totalHours;

        TotalHoursAdapter(Context context, List<TotalHourHolder> totalHours) {
            this.context = context;
            this.totalHours = totalHours;
        }

        @Override
        public int getCount() {
            return totalHours.size();
        }

        @Override
        public TotalHourHolder getItem(int position) {
            return totalHours.get(position);
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(com.telvofen.time.ui.R.layout.total_hour_list_item_layout,
                        parent, false);
            }

            TotalHourHolder totalHourHolder = getItem(position);

            ((TextView) view.findViewById(com.telvofen.time.ui.R.id.date)).setText(totalHourHolder.date);
            ((TextView) view.findViewById(com.telvofen.time.ui.R.id.total)).setText(totalHourHolder.total);

            return view;
        }

        /**
         * Two display strings for one row: the date or date-range label, and the formatted total.
         */
        static class TotalHourHolder {

            String date;
            String total;

            TotalHourHolder(final String date, final String total) {
                this.date = date;
                this.total = total;
            }
        }

    }

}
