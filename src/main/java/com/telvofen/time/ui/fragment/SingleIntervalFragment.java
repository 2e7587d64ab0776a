/*
 * Reads the entry and work date from the saved state when it holds the entry, otherwise from the
 * arguments, and makes the screen read-only from the entry's flags. A tap on start or stop opens
 * IntervalPickerDialog. Its positive button replaces the entry's intervals with one built from the
 * picked times, recomputes and rounds the amount, and refreshes the three text fields. If
 * validation fails with DayMaxReachedException, no setter on the entry has run yet and a warning
 * is shown instead. mDialogDismissed keeps one picker open at a time, and after recreation an open
 * picker is found by tag and wired to this instance again.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.IntervalPickerDialog;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;
import com.telvofen.time.utils.EntryUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.LocalDate;

/**
 * The time of an entry or template (argument "argEntry", worked on in place) when the server keeps
 * one interval per entry: its start, stop and total, set in the interval picker. A released or
 * converted entry is only shown. IntervalsFragment builds on it to list several intervals.
 */
public class SingleIntervalFragment extends BaseFragment {

    /**
     * These keys are used for both the arguments and the saved state, so onCreate reads either
     * bundle the same way.
     */
    private static final String ARG_ENTRY = "argEntry";
    private static final String ARG_WORK_DATE = "argWorkDate";

    protected GenericEntry mGenericEntry;
    /** The day the picked times fall on: the entry's work date, or today for a template. */
    protected LocalDate mWorkDate;
    /** The interval being edited; null for a new one. */
    protected Interval mInterval;
    /**
     * -1 when no position is held; restored from the saved state under "interval_position".
     */
    protected int mIntervalPosition = -1;
    protected boolean mReadOnly;
    /** False while an interval picker is open, so a second one is not opened over it. */
    protected boolean mDialogDismissed = true;
    /**
     * Replaced by the saved list when the saved state holds one; otherwise starts empty.
     */
    protected ArrayList<Integer> mSelectedItemsIndexes = new ArrayList<>();
    protected ServerCapabilitiesProvider serverCapabilitiesProvider;

    private TextView mStartTime;
    private TextView mStopTime;
    private TextView mTotal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(new PreferencesManager(getActivity()));
        // The saved state is used only when it holds the entry; otherwise the arguments are read,
        // so edits made before recreation survive it.
        Bundle source = savedInstanceState != null && savedInstanceState.containsKey(ARG_ENTRY) ? savedInstanceState : requireArguments();
        mGenericEntry = prepareGenericEntryFromBundle(source);
        mWorkDate = (LocalDate) source.getSerializable(ARG_WORK_DATE);
        // A template has no work date, so times picked for it are placed on today.
        if (mWorkDate == null) {
            mWorkDate = mGenericEntry instanceof Entry ? ((Entry) mGenericEntry).getWorkDate() : LocalDate.now();
        }
        // Only an Entry can be read-only; a template always stays editable.
        mReadOnly = mGenericEntry instanceof Entry && (((Entry) mGenericEntry).isReleased() || ((Entry) mGenericEntry).isConverted());
        List<Interval> intervals = mGenericEntry.getLocalIntervals();
        // Only the first local interval is shown; an entry with none starts with a null interval
        // and empty time fields.
        mInterval = intervals.isEmpty() ? null : intervals.get(0);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("interval")) {
                // Replaces the interval taken from the entry, so the one last shown is kept after
                // recreation.
                mInterval = (Interval) savedInstanceState.getSerializable("interval");
            }
            mIntervalPosition = savedInstanceState.getInt("interval_position", -1);
            ArrayList<Integer> selected = savedInstanceState.getIntegerArrayList("selected_items");
            if (selected != null) {
                mSelectedItemsIndexes = selected;
            }
            // an interval picker left open gets its listeners back
            Fragment dialog = requireActivity().getSupportFragmentManager().findFragmentByTag(IntervalPickerDialog.TAG);
            if (dialog instanceof IntervalPickerDialog) {
                ((IntervalPickerDialog) dialog).setOnDialogDismissed(() -> mDialogDismissed = true);
                setIntervalDialogOnPositiveClickListener((IntervalPickerDialog) dialog);
                mDialogDismissed = false;
            }
        }
    }

    /**
     * onCreate calls this on whichever bundle it chose; a subclass may override it to build the
     * entry differently.
     */
    protected GenericEntry prepareGenericEntryFromBundle(Bundle args) {
        return (GenericEntry) args.getSerializable(ARG_ENTRY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(TranslationService.getTranslation(Translations.INTERVAL));
        View view = inflater.inflate(R.layout.entry_fragment_single_interval, container, false);
        ((TextView) view.findViewById(R.id.entry_single_interval_start_caption)).setText(TranslationService.getTranslation(Translations.INTERVAL_START_CAPTION));
        ((TextView) view.findViewById(R.id.entry_single_interval_stop_caption)).setText(TranslationService.getTranslation(Translations.INTERVAL_STOP_CAPTION));
        ((TextView) view.findViewById(R.id.entry_single_interval_total_caption)).setText(TranslationService.getTranslation(Translations.INTERVALS_ENTRY_TOTAL));
        mStartTime = view.findViewById(R.id.entry_single_interval_start_time);
        mStopTime = view.findViewById(R.id.entry_single_interval_stop_time);
        mTotal = view.findViewById(R.id.entry_single_interval_total);
        // One listener serves both rows, since the same picker edits start and stop together.
        View.OnClickListener edit = v -> {
            // a running interval is stopped by the timer, not here
            if (!mReadOnly && mDialogDismissed && (mInterval == null || !mInterval.isOpened())) {
                openIntervalDialog();
            }
        };
        view.findViewById(R.id.entry_single_interval_start).setOnClickListener(edit);
        view.findViewById(R.id.entry_single_interval_stop).setOnClickListener(edit);
        updateViews();
        return view;
    }

    protected void updateViews() {
        mStartTime.setText(mInterval != null ? DateUtils.getTimeInLocalFormat(mInterval.getStartTime().toLocalTime()) : "");
        // An open interval has no stop yet, so the stop field stays empty while it runs.
        mStopTime.setText(mInterval != null && !mInterval.isOpened() ? DateUtils.getTimeInLocalFormat(mInterval.getStopTime().toLocalTime()) : "");
        // The total is the entry's stored amount, which includes rounding and manual adjustment,
        // not the raw interval length.
        mTotal.setText(DateUtils.getDateStringFromLong(mGenericEntry.getAmount(), SettingsService.getDisplayTimeMode())
                + " " + TranslationService.getTranslation(Translations.HOUR_SHORT));
    }

    /**
     * Opens the interval picker on mInterval (a new interval when null).
     */
    protected void openIntervalDialog() {
        IntervalPickerDialog dialog = new IntervalPickerDialog();
        dialog.setViewId(R.layout.entry_dialog_interval_picker);
        dialog.setInterval(mInterval);
        dialog.setOnDialogDismissed(() -> mDialogDismissed = true);
        setIntervalDialogOnPositiveClickListener(dialog);
        // Cleared before show, so a second tap that arrives before the dialog appears is ignored.
        mDialogDismissed = false;
        dialog.show(requireActivity().getSupportFragmentManager(), IntervalPickerDialog.TAG);
    }

    /**
     * The picked start and stop become the entry's one interval (a stop before the start falls on
     * the next day), and the amount is worked out again, unless that passes the day maximum.
     */
    protected void setIntervalDialogOnPositiveClickListener(final IntervalPickerDialog intervalPickerDialog) {
        intervalPickerDialog.setOnPositiveClickListener(v -> {
            try {
                // Uses a fixed offset taken from the current moment, and a fixed-offset zone has
                // no daylight-saving gaps, so every picked local time maps to a DateTime.
                DateTimeZone zone = DateTimeZone.forOffsetMillis(DateTimeZone.getDefault().getOffset(Instant.now().getMillis()));
                DateTime startTime = mWorkDate.toDateTime(intervalPickerDialog.getStartTime(), zone);
                DateTime stopTime = mWorkDate.toDateTime(intervalPickerDialog.getStopTime(), zone);
                // Example: a start of 22:00 and a stop of 02:00 put the stop at 02:00 on the next
                // day, a four-hour interval; equal times give a zero-length interval.
                if (stopTime.isBefore(startTime)) {
                    stopTime = stopTime.plusDays(1);
                }
                List<Interval> intervals = new ArrayList<>();
                intervals.add(new Interval(startTime, stopTime));
                // The check runs on a new list before anything is stored, so an interval it
                // rejects leaves the entry as it was.
                EntryUtils.validateGenericEntryIntervals(intervals, true);
                mGenericEntry.setTimezone(DateUtils.getCurrentTimezoneOffset());
                mGenericEntry.setLocalIntervals(intervals);
                mInterval = intervals.get(0);
                // The amount is the total of the entry's intervals, just set above, plus the
                // manual adjustment, rounded by the entry's validation rules.
                mGenericEntry.setAmount(RoundingUtils.roundTime(
                        ServiceManager.getUserFieldsService().getEntryValidations(mGenericEntry),
                        IntervalsUtils.getTotalTimeForEntryIntervals(mGenericEntry.getIntervals(), true) + mGenericEntry.getManualAdjustment()));
                updateViews();
            } catch (DayMaxReachedException ex) {
                LDialogFragment warning = new WarningDialog();
                warning.setMessage(TranslationService.getTranslation(Translations.OVER_LIMIT_DAYMAX_TIME,
                        SettingsService.getDayMaxHours(), DateUtils.getDateInLocalFormat(mWorkDate)));
                // showAllowingStateLoss lets the warning appear even if the activity's state has
                // already been saved.
                warning.showAllowingStateLoss(requireActivity().getSupportFragmentManager(), LDialogFragment.TAG.DAY_MAX_DIALOG.name());
            } finally {
                // In finally, so the picker closes both after a successful save and when the
                // day-maximum warning is shown.
                intervalPickerDialog.dismiss();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The edited entry is saved, so after recreation onCreate prefers it over the arguments.
        outState.putSerializable(ARG_ENTRY, mGenericEntry);
        outState.putSerializable(ARG_WORK_DATE, mWorkDate);
        outState.putSerializable("interval", mInterval);
    }
}
