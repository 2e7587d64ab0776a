/*
 * onCreate decides whether the timer runs and works out the earliest allowed time, raised to the
 * start of today when earlier. onCreateView shows the template's client and matter and limits a
 * TimePickerView to the range from that earliest time up to now. Each pick updates selectedTime
 * and its text, and selectedTime is kept across recreation. On save, the time is clamped into that
 * range again and posted with a ready-made message, and then the activity finishes.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvofen.time.R;
import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.service.impl.TimerService;
import com.telvofen.time.ui.event.StartStopTimerInPastEvent;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.view.TimePickerView;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Picks the time earlier today at which a timer of the time saver starts, or, when it runs, stops.
 * A start may not lie before the last stop of today's timers nor before the start of another
 * running timer; a stop not before the timer's own start. Saving posts a StartStopTimerInPastEvent,
 * which TimeSaverFragment carries out, and closes the screen.
 */
public final class StartStopTimerInPastFragment extends BaseFragment {

    /**
     * The caller puts the TimeSaverEntry in the arguments under this key; onCreate expects it to
     * be set.
     */
    public static final String ARG_TIME_SAVER_ENTRY = "time_saver_entry";
    private static final String ARG_TIME = "time";

    private TimeSaverEntry timeSaverEntry;
    private boolean isRunning;
    /**
     * The earliest allowed time, never before the start of today, held in the device zone.
     */
    private DateTime minimumTime;
    private LocalTime selectedTime;
    private TextView selectedTimeTv;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeSaverEntry = (TimeSaverEntry) getArguments().getSerializable(ARG_TIME_SAVER_ENTRY);
        Entry entry = timeSaverEntry.getEntry();
        // Running means the entry exists and has an opened interval; the screen then stops that
        // interval, otherwise it starts one.
        isRunning = entry != null && entry.getOpenedInterval() != null;

        DateTime now = DateTime.now();
        if (isRunning) {
            minimumTime = entry.getOpenedInterval().getStartTime();
        } else {
            // Null when no stop lies before now; the clamp below then falls back to the start of
            // today.
            minimumTime = ServiceManager.getEntryService().getLastEntryStopTimeBefore(now);
            TimerService timerService = TimerService.getTimerService();
            if (timerService.isTimerRunning()) {
                DateTime runningStart = timerService.getCurrentEntry().getOpenedInterval().getStartTime();
                // The later of the two bounds wins. Example: a last stop at 09:30 and another
                // timer running since 10:15 give a minimum of 10:15.
                if (minimumTime == null || runningStart.isAfter(minimumTime)) {
                    minimumTime = runningStart;
                }
            }
        }
        // only a time earlier today may be chosen
        DateTime startOfDay = now.withTimeAtStartOfDay();
        if (minimumTime == null || minimumTime.isBefore(startOfDay)) {
            minimumTime = startOfDay;
        }
        // Moves the time into the device zone, so toLocalTime gives the wall-clock value the
        // picker shows.
        minimumTime = minimumTime.withZone(now.getZone());

        // After recreation the saved pick is restored; otherwise the picker starts at the current
        // time.
        selectedTime = savedInstanceState != null
                ? (LocalTime) savedInstanceState.getSerializable(ARG_TIME) : now.toLocalTime();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_stop_timer_in_past, container, false);

        final IdNameFormatter idNameFormatter = new IdNameFormatter(new PreferencesManager(getActivity())
                .getNameDisplayId(NameDisplay.NAME_ID.getId()), SettingsService.validationIdRegex());
        EntryTemplate template = timeSaverEntry.getTemplate();
        TextView clientTv = view.findViewById(R.id.entry_client);
        TextView matterTv = view.findViewById(R.id.entry_matter);
        // With no client on the template, both rows are left as the layout has them.
        if (template.getClient() != null) {
            clientTv.setText(idNameFormatter.format(template.getClient().getIdentifier(), template.getClient().getName()));
            matterTv.setText(idNameFormatter.format(template.getMatter()));
        }

        ((TextView) view.findViewById(R.id.start_time_tv)).setText(
                TranslationService.getTranslation(isRunning ? Translations.STOP_TIME : Translations.START_TIME));
        selectedTimeTv = view.findViewById(R.id.start_time);

        TimePickerView timePickerView = view.findViewById(R.id.start_time_picker);
        timePickerView.setup(selectedTime, localTime -> {
            selectedTime = localTime;
            updateSelectedTime();
        });
        // selectedTime is read back from the picker after the range is set, so the shown text
        // matches what the picker holds.
        timePickerView.resetAdapter(minimumTime.toLocalTime(), LocalTime.now());
        selectedTime = timePickerView.getTime();
        updateSelectedTime();
        return view;
    }

    private void updateSelectedTime() {
        selectedTimeTv.setText(DateUtils.getTimeInLocalFormat(selectedTime));
    }

    @Override
    protected String getTitle() {
        return TranslationService.getTranslation(isRunning ? Translations.STOP_TIMER_IN_PAST : Translations.START_TIMER_IN_PAST);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_overnight_timer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returning false leaves any other item to the default handling.
        if (item.getItemId() != com.telvofen.time.ui.R.id.action_save) {
            return false;
        }
        // the picker shows minutes only, so the time is held within the allowed range here
        DateTime time = LocalDate.now().toDateTime(selectedTime);
        // Example: with a minimum of 10:15:40, a pick of 10:15 becomes 10:15:00, which lies before
        // it, so 10:15:40 is used.
        if (time.isBefore(minimumTime)) {
            time = minimumTime;
        }
        // A pick in the current minute that lies a few seconds past now becomes now.
        if (time.isAfterNow()) {
            time = DateTime.now();
        }
        // Built from the clamped time, so the message names the time that is actually posted.
        String message = TranslationService.getTranslation(isRunning ? Translations.MENU_STOP_AT : Translations.MENU_START_AT)
                + " " + DateUtils.getTimeInLocalFormat(time.toLocalTime());
        EventBus.getDefault().post(new StartStopTimerInPastEvent(timeSaverEntry, time, message));
        // Finishes the whole activity, not only this fragment, straight after posting.
        requireActivity().finish();
        return true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_TIME, selectedTime);
    }
}
