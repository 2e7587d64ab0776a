package com.telvofen.time.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.iangclifton.android.floatlabel.FloatLabel;
import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.model.udf.UFResultHolder;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.ReflectionUtils;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.core.utils.UDFUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.service.impl.TimerService;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog;
import com.telvofen.time.ui.event.NotificationsEvent;
import com.telvofen.time.ui.event.SaveEntryDataEvent;
import com.telvofen.time.ui.event.TemplateCreatedEvent;
import com.telvofen.time.ui.formatters.IdFormatter;
import com.telvofen.time.ui.view.EntryDetailsValidationView;
import com.telvofen.time.ui.view.EntryForm;
import com.telvofen.time.ui.view.SwipeDismissTouchListener;
import com.telvofen.time.ui.view.Timer;
import com.telvofen.time.utils.EntryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Form fragment whose edited object is always mTemplate, and which can also carry an Entry whose
 * timer the template drives.
 */
public class CreateOrEditTimerTemplateFragment extends EntryFormFragment {

    private static final Logger LOG = Logger.getLogger(CreateOrEditTimerTemplateFragment.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Private keys are used only in saved instance state; the public ones are also read from the
     * fragment arguments in onCreate.
     */
    private static final String ARG_NEW_TIMER = "new_timer";
    public static final String ARG_TEMPLATE = "template";
    public static final String ARG_ENTRY = "entry";
    public static final String ARG_START_TIMER = "start_timer";
    private static final String ARG_OPENED_INTERVAL = "opened_interval";
    private static final String ARG_TIMER_CLICKED_START_STAMP = "timerClickedStartStamp";
    private static final String ARG_MANUAL_ADJUSTMENT = "manual_adjustment";

    /**
     * Written to the template as its color on every save, whatever color it had before.
     */
    private static final int DEFAULT_TIMER_TEMPLATE_COLOR = 0x00FFFFFF;

    private EntryTemplate mTemplate;
    private Timer mTimer;
    private boolean mStartTimerImmediately;
    /**
     * The interval currently being timed; null whenever the timer is stopped, and startTimer reads
     * its start time without a null check.
     */
    private Interval mOpenedInterval;
    /**
     * Closed intervals only. When there is no saved state and no attached entry it stays null
     * until the timer first stops or the day changes.
     */
    private List<Interval> mIntervals;
    private Entry mAttachedEntry;
    private UFResultHolder mAttachedEntryUfHolder;
    private boolean mNewTimer;
    /**
     * Set on the first timer start in this fragment and never cleared. On save, a non-null value
     * makes a new entry from the template and stops it through TimerService.
     */
    private DateTime mTimerClickedStartStamp;
    private FloatLabel mCaptionFl;
    private EntryDetailsValidationView mGroupLayout;
    /**
     * Seconds added to the measured time. The code multiplies it by 1000 before adding it to
     * millisecond totals.
     */
    private long mManualAdjustment;

    private final Timer.TimerListener mTimerListener = new Timer.TimerListener() {
        @Override
        public void onTimerStopped() {
            // Created lazily because a fresh template without an attached entry starts with no
            // interval list.
            if (mIntervals == null) {
                mIntervals = new ArrayList<>();
            }
            Entry entry = new Entry();
            // The interval is added with only a start time. stopTimer(false) then closes it at the
            // current time, because it closes every still-open interval in mIntervals.
            Interval interval = new Interval(mOpenedInterval.getStartTime());
            boolean isOneIntervalServerCapability = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            mIntervals.add(interval);
            entry.setManualAdjustment(mManualAdjustment);
            entry.setIntervals(mIntervals);
            // The throwaway Entry exists only to pass the current intervals, the adjustment and
            // the Timer's displayed seconds through IntervalsUtils and Entry.stopTimer; it is not
            // kept.
            entry.stopTimer(IntervalsUtils.calculateStopStamp(entry, mTimer.getTimeSeconds(), isOneIntervalServerCapability));
            // Cleared before stopTimer so that the opened-interval branch there is skipped and the
            // stop is validated as a real user stop.
            mOpenedInterval = null;
            stopTimer(false);
        }

        @Override
        public void onTimerStarted() {
            DateTime timerStartTime = DateTime.now();
            mOpenedInterval = new Interval(timerStartTime);
            // Only the first start is recorded, so later restarts keep the original start stamp
            // used when saving.
            if (mTimerClickedStartStamp == null) {
                mTimerClickedStartStamp = timerStartTime;
            }
            try {
                startTimer();
            } catch (DayMaxReachedException e) {
                mTimer.setRunning(false);
                mOpenedInterval = null;
            }
        }
    };

    /**
     * Lets the user go on with saving after the day-maximum warning; onViewCreated re-attaches it
     * to a warning dialog restored by tag.
     */
    private final DialogInterface.OnClickListener onDayMaxDialogPositiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            splitEntryByDaysAndSave(mAttachedEntry);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mTemplate = (EntryTemplate) savedInstanceState.getSerializable(ARG_TEMPLATE);
            // Closed intervals come back through the template, because onSaveInstanceState stores
            // them there under no key of their own; they are copied into a new list.
            mIntervals = mTemplate.getIntervals() != null ? new ArrayList<>(mTemplate.getIntervals()) : null;
            mOpenedInterval = (Interval) savedInstanceState.getSerializable(ARG_OPENED_INTERVAL);
            mStartTimerImmediately = savedInstanceState.getBoolean(ARG_START_TIMER);
            mAttachedEntry = (Entry) savedInstanceState.getSerializable(ARG_ENTRY);
            mNewTimer = savedInstanceState.getBoolean(ARG_NEW_TIMER);
            mTimerClickedStartStamp = (DateTime) savedInstanceState.getSerializable(ARG_TIMER_CLICKED_START_STAMP);
            mManualAdjustment = savedInstanceState.getLong(ARG_MANUAL_ADJUSTMENT);
        } else {
            // A blank template is built first and is replaced only when the arguments carry one.
            mTemplate = ServiceManager.getEntryTemplateService().getNewEntryTemplate(preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId());
            Bundle arguments = getArguments();
            if (arguments != null) {
                mStartTimerImmediately = arguments.getBoolean(ARG_START_TIMER);
                // Whether ARG_TEMPLATE is present decides between edit and create, which drives
                // the title, the save path and whether the delete item is shown.
                if (arguments.containsKey(ARG_TEMPLATE)) {
                    mTemplate = (EntryTemplate) arguments.getSerializable(ARG_TEMPLATE);
                    mNewTimer = false;
                } else {
                    mNewTimer = true;
                }
                if (arguments.containsKey(ARG_ENTRY)) {
                    mAttachedEntry = (Entry) arguments.getSerializable(ARG_ENTRY);
                    // Only closed intervals of the entry are copied. Its running interval becomes
                    // a fresh Interval with the same start, so timing here does not touch the
                    // entry's own object.
                    mIntervals = new ArrayList<>(mAttachedEntry.getIntervals().size());
                    for (Interval interval : mAttachedEntry.getIntervals()) {
                        if (!interval.isOpened()) {
                            mIntervals.add(interval);
                        }
                    }
                    if (mAttachedEntry.getOpenedInterval() != null) {
                        mOpenedInterval = new Interval(mAttachedEntry.getOpenedInterval().getStartTime());
                    }
                    mManualAdjustment = mAttachedEntry.getManualAdjustment();
                }
            }
        }
        if (mAttachedEntry != null) {
            mAttachedEntryUfHolder = ServiceManager.getUserFieldsService().getUserFields(mAttachedEntry);
        }
        ufHolder = ServiceManager.getUserFieldsService().getUserFields(mTemplate);
        originalUserFieldsHolder = new UFResultHolder();
        // The snapshot wraps a new HashMap, so later puts into ufHolder's map do not show up in
        // it; it is passed to fillUserFields on save.
        originalUserFieldsHolder.setUserFields(new HashMap<>(ufHolder.getUserFields()));
        originalUserFields = UDFUtils.getUserFieldsMap(mTemplate);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the live intervals into the template so that onCreate can restore them from
        // ARG_TEMPLATE.
        mTemplate.setIntervals(mIntervals);
        outState.putSerializable(ARG_TEMPLATE, mTemplate);
        outState.putSerializable(ARG_OPENED_INTERVAL, mOpenedInterval);
        outState.putBoolean(ARG_START_TIMER, mStartTimerImmediately);
        outState.putSerializable(ARG_ENTRY, mAttachedEntry);
        outState.putBoolean(ARG_NEW_TIMER, mNewTimer);
        outState.putSerializable(ARG_TIMER_CLICKED_START_STAMP, mTimerClickedStartStamp);
        outState.putLong(ARG_MANUAL_ADJUSTMENT, mManualAdjustment);
    }

    @Override
    public View entryFormOnCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.timer_template_layout, container, false);
        entryForm = (EntryForm) rootView.findViewById(R.id.entryForm);
        entryForm.fillEntryData(mTemplate, ufHolder.getUserFieldsList());
        // Swiping the client away first clears the matter and its dependent user fields, then the
        // client's, because a matter cannot stay without its client.
        entryForm.getClientLayout().setOnTouchListener(new SwipeDismissTouchListener(entryForm.getClientLayout(), null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return mTemplate.getClient() != null;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        // Checked before anything is cleared, because the default label is derived
                        // from the client and matter that are about to be removed; only a caption
                        // that still equals that auto label is blanked.
                        boolean editableCaptionSelected = getDefaultCaptionLabel().equals(mCaptionFl.getEditText().getText().toString()) ? true : false;
                        if (mTemplate.getMatter() != null) {
                            ServiceManager.getUserFieldsService().clearDependencies(mTemplate, mTemplate.getMatter(), ufHolder);
                        }
                        mTemplate.setMatter(null);
                        ServiceManager.getUserFieldsService().clearDependencies(mTemplate, mTemplate.getClient(), ufHolder);
                        mTemplate.setClient(null);
                        entryForm.getClientLayout().setValue((String) null);
                        entryForm.getMatterLayout().setValue((String) null);
                        updateEntryData();
                        if (editableCaptionSelected) {
                            mCaptionFl.getEditText().setText("");
                            mTemplate.setCaption("");
                        }
                    }
                }));
        entryForm.getMatterLayout().setOnTouchListener(new SwipeDismissTouchListener(entryForm.getMatterLayout(), null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return mTemplate.getMatter() != null;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        boolean editableCaptionSelected = getDefaultCaptionLabel().equals(mCaptionFl.getEditText().getText().toString()) ? true : false;
                        // Removes only the matter. If the caption was the auto label, it is
                        // rebuilt from the remaining client alone, for example "C.M" becomes "C".
                        ServiceManager.getUserFieldsService().clearDependencies(mTemplate, mTemplate.getMatter(), ufHolder);
                        mTemplate.setMatter(null);
                        entryForm.getMatterLayout().setValue((String) null);
                        updateEntryData();
                        if (editableCaptionSelected) {
                            String caption = getDefaultCaptionLabel();
                            mCaptionFl.getEditText().setText(caption);
                            mTemplate.setCaption(caption);
                        }
                    }
                }));
        entryForm.getNarrativeEditText().setEnabled(true);
        entryForm.getClientLayout().setOnClickListener(this);
        entryForm.getMatterLayout().setOnClickListener(this);
        entryForm.setIsTimerTemplate();
        mCaptionFl = (FloatLabel) rootView.findViewById(com.telvofen.time.R.id.caption);
        mCaptionFl.setLabel(TranslationService.getTranslation(Translations.CAPTION));
        mCaptionFl.getEditText().setText(mTemplate.getCaption() != null ? mTemplate.getCaption() : "");
        mGroupLayout = (EntryDetailsValidationView) rootView.findViewById(com.telvofen.time.R.id.group);
        mGroupLayout.setCaption(TranslationService.getTranslation(Translations.GROUP));
        mGroupLayout.setValue(mTemplate.getGroup());
        // Opens the group picker in place of this fragment, with a back-stack entry; the chosen
        // group comes back as SaveEntryDataEvent code 11.
        mGroupLayout.setOnClickListener(clickedView -> {
            TemplateGroupsFragment groupsFragment = new TemplateGroupsFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            String fragmentName = TemplateGroupsFragment.class.getSimpleName();
            transaction.replace(R.id.fragment, groupsFragment, fragmentName);
            transaction.addToBackStack(fragmentName);
            transaction.commit();
        });
        // A group can be swiped away only when one is set, and clearing it sets the template's
        // group to null.
        mGroupLayout.setOnTouchListener(new SwipeDismissTouchListener(mGroupLayout, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return !TextUtils.isEmpty(mTemplate.getGroup());
            }

            @Override
            public void onDismiss(View view, Object token) {
                mTemplate.setGroup(null);
                mGroupLayout.setValue("");
            }
        }));
        mTimer = (Timer) rootView.findViewById(R.id.timer_control);
        mTimer.setTimerListener(mTimerListener);
        // Runs the same path as a user start and then clears the flag, so a later view re-creation
        // or a restore from saved state does not start the timer again.
        if (mStartTimerImmediately) {
            mTimerListener.onTimerStarted();
            mStartTimerImmediately = false;
        } else if (mOpenedInterval != null) {
            try {
                startTimer(true);
            } catch (DayMaxReachedException ignore) {
            }
        } else {
            // With no running interval, the stored total plus adjustment is displayed without
            // server validation.
            stopTimer(true);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Dialogs restored by the fragment manager after re-creation are found by tag and given
        // this instance's listeners, so their buttons act on the current fields.
        if (savedInstanceState != null) {
            Fragment deleteEntryDialog = getActivity().getSupportFragmentManager()
                    .findFragmentByTag(LDialogFragment.TAG.DELETE_TIMERS_DIALOG.name());
            if (deleteEntryDialog != null) {
                YesNoDialog yesNoDialog = (YesNoDialog) deleteEntryDialog;
                yesNoDialog.setPositiveListener(getDeleteTimerClickListener());
            }
            Fragment dayMaxDialogFragment = getActivity().getSupportFragmentManager()
                    .findFragmentByTag(LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name());
            if (dayMaxDialogFragment != null) {
                WarningDialog warningDialog = (WarningDialog) dayMaxDialogFragment;
                warningDialog.setOnPositiveClickListener(onDayMaxDialogPositiveClickListener);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void on(SaveEntryDataEvent event) {
        // Computed before super.on, which may change the client or matter that the default label
        // is built from.
        boolean editableCaptionSelected = getDefaultCaptionLabel().equals(mCaptionFl.getEditText().getText().toString()) ? true : false;
        super.on(event);
        // 11: timer group selected; 1 and 2: client or matter selected
        if (event.getCode() == 11) {
            mTemplate.setGroup((String) event.getData());
        } else if (event.getCode() == 1 || event.getCode() == 2) {
            // The caption is regenerated after a client or matter pick only when it was the old
            // auto label or was empty, so a caption the user typed is kept.
            if (editableCaptionSelected || TextUtils.isEmpty(mCaptionFl.getEditText().getText().toString())) {
                String caption = getDefaultCaptionLabel();
                mCaptionFl.getEditText().setText(caption);
                mTemplate.setCaption(caption);
            }
        }
    }

    /**
     * Builds "client" or "client.matter" from the formatted identifiers; with only a matter it
     * gives ".matter", and with neither it gives "".
     */
    private String getDefaultCaptionLabel() {
        StringBuilder labelBuilder = new StringBuilder();
        IdFormatter formatter = new IdFormatter(SettingsService.validationIdRegex());
        if (mTemplate.getClient() != null) {
            labelBuilder.append(formatter.format(mTemplate.getClient().getIdentifier()));
        }
        if (mTemplate.getMatter() != null) {
            labelBuilder.append(".");
            labelBuilder.append(formatter.format(mTemplate.getMatter().getIdentifier()));
        }
        return labelBuilder.toString();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(NotificationsEvent event) {
        // code 0: the day has changed
        if (event.getCode() == 0 && mOpenedInterval != null
                && !SettingsService.workOvernightAllowed()) {
            // Example: an interval opened at 22:00 on day 1 is closed at 23:59:59 on day 1, and a
            // new one opens at 00:00 today, so each day's time stays separate.
            DateTime endTime = mOpenedInterval.getStartTime().withTime(23, 59, 59, 0);
            if (mIntervals == null) {
                mIntervals = new ArrayList<>();
            }
            mIntervals.add(new Interval(mOpenedInterval.getStartTime(), endTime));
            mOpenedInterval = new Interval(LocalDate.now().toDateTimeAtStartOfDay());
            try {
                // Not an init start, so the new day's amount is validated; a refusal stops the
                // timer instead of carrying on.
                startTimer();
            } catch (DayMaxReachedException e) {
                mTimer.setRunning(false);
                mOpenedInterval = null;
            }
        }
    }

    private void startTimer() throws DayMaxReachedException {
        startTimer(false);
    }

    /**
     * Total in milliseconds is the closed intervals plus the time elapsed in the opened interval,
     * which must be non-null. The adjustment is added only after validation. Example: 600 s
     * closed, 30 s running and an adjustment of 60 gives 630000 ms, a validated duration of 690 s,
     * and 690000 ms shown.
     */
    private void startTimer(boolean isInit) throws DayMaxReachedException {
        long currentTime = 0;
        if (mIntervals != null) {
            boolean isOneIntervalServerCapability = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            currentTime = IntervalsUtils.getTotalTimeForEntryIntervals(mIntervals, isOneIntervalServerCapability) * 1000L;
        }
        currentTime += DateTime.now().getMillis() - mOpenedInterval.getStartTime().getMillis();

        if (!isInit) {
            long newDuration = currentTime / 1000 + mManualAdjustment;
            // A zero total is bumped to 1 second before rounding, so the validation sees a
            // non-empty amount.
            long durationInSeconds = newDuration == 0 ? newDuration + 1 : newDuration;
            long roundedValue;
            // The attached entry's validation rules take precedence over the template's when an
            // entry exists.
            if (mAttachedEntry != null) {
                roundedValue = RoundingUtils.roundTime(
                        ServiceManager.getUserFieldsService().getEntryValidations(mAttachedEntry, mAttachedEntryUfHolder),
                        durationInSeconds);
            } else {
                roundedValue = RoundingUtils.roundTime(
                        ServiceManager.getUserFieldsService().getEntryValidations(mTemplate, ufHolder),
                        durationInSeconds);
            }
            boolean isOneIntervalServerCapability = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            // A DayMaxReachedException raised during this validation leaves the method before the
            // Timer is set running; every caller resets the view or ignores it.
            EntryUtils.validateEntryAmountOnTimerStart(getActivity(), mAttachedEntry,
                    roundedValue, isOneIntervalServerCapability);
        }
        currentTime += mManualAdjustment * 1000;
        mTimer.setTime(currentTime);
        mTimer.setRunning(true);
    }

    /**
     * Closes any open intervals at the current time and totals the closed list only, so time in
     * mOpenedInterval is not counted. The second flag is passed on as the single-interval setting;
     * stopTimer(boolean) supplies the server's capability for it.
     */
    private void stopTimer(boolean shouldSkipServerValidation, boolean shouldSkipServerOneIntervalValidation) {
        long currentTime = 0;
        RoundingUtils.RoundingParams roundingParams;
        if (mOpenedInterval != null && mOpenedInterval.isOpened()) {
            mOpenedInterval.setStopTime(DateTime.now());
        }
        if (mIntervals != null) {
            for (Interval interval : mIntervals) {
                if (interval.isOpened()) {
                    interval.setStopTime(DateTime.now());
                }
            }
            currentTime = IntervalsUtils.getTotalTimeForEntryIntervals(mIntervals, shouldSkipServerOneIntervalValidation) * 1000L;
        }

        // When validating, the rounded total may cause the utility to return a corrected manual
        // adjustment, which then replaces the stored one.
        if (!shouldSkipServerValidation) {
            if (mAttachedEntry != null) {
                roundingParams = RoundingUtils.getRoundingParams(
                        ServiceManager.getUserFieldsService().getEntryValidations(mAttachedEntry, mAttachedEntryUfHolder));
                long durationInSeconds = currentTime / 1000L;
                long roundedValue = RoundingUtils.roundTime(roundingParams,
                        durationInSeconds + mManualAdjustment);
                Long newEntryAdjustment = EntryUtils.validateEntryAmountAndGetManualAdjustment(getActivity(),
                        mAttachedEntry, roundedValue, durationInSeconds, roundingParams, true,
                        shouldSkipServerOneIntervalValidation);
                if (newEntryAdjustment != null) {
                    mManualAdjustment = newEntryAdjustment;
                    // The correction is also written onto the attached entry so that it is saved
                    // with it.
                    mAttachedEntry.setManualAdjustment(newEntryAdjustment);
                }

            } else {
                roundingParams = RoundingUtils.getRoundingParams(
                        ServiceManager.getUserFieldsService().getEntryValidations(mTemplate, ufHolder));
                long durationInSeconds = currentTime / 1000L;
                long roundedValue = RoundingUtils.roundTime(roundingParams,
                        durationInSeconds + mManualAdjustment);
                Long newEntryAdjustment = EntryUtils.validateEntryAmountAndGetManualAdjustment(getActivity(),
                        roundedValue, durationInSeconds, roundingParams, shouldSkipServerOneIntervalValidation);
                if (newEntryAdjustment != null) {
                    mManualAdjustment = newEntryAdjustment;
                }
            }
        }
        // The display always includes the adjustment, whether or not validation ran.
        currentTime += mManualAdjustment * 1000L;
        mTimer.setTime(currentTime);
        mTimer.setRunning(false);
    }

    private void stopTimer(boolean shouldSkipValidation) {
        boolean isOneIntervalServerCapability = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        stopTimer(shouldSkipValidation, isOneIntervalServerCapability);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // item id 0: save
        MenuItem saveMenu = menu.add(Menu.NONE, 0, Menu.NONE,
                TranslationService.getTranslation(Translations.MENU_SAVE)).setIcon(R.drawable.ic_action_accept);
        MenuItemCompat.setShowAsAction(saveMenu, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // Delete is offered only when editing an existing template or working on an attached
        // entry; this assumes the fragment was given arguments.
        if (getArguments().containsKey(ARG_TEMPLATE) || getArguments().containsKey(ARG_ENTRY)) {
            // item id 1: delete template
            MenuItem deleteMenu = menu.add(Menu.NONE, 1, Menu.NONE,
                    TranslationService.getTranslation(Translations.MENU_DELETE)).setIcon(R.drawable.ic_action_delete);
            MenuItemCompat.setShowAsAction(deleteMenu, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The caption goes through the template across pause and resume, so text typed before
        // opening the group picker survives the view being rebuilt.
        String currentCaption = mTemplate.getCaption() != null ? mTemplate.getCaption() : "";
        mCaptionFl.getEditText().setText(currentCaption);
        mCaptionFl.getEditText().setSelection(currentCaption.length());
    }

    @Override
    public void onPause() {
        mTemplate.setCaption(mCaptionFl.getEditText().getText().toString());
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 0) {
            DateTime lastUsedDate = DateTime.now();
            boolean isOneIntervalServerCapability = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            // User fields, caption, color and last-used time are written into the template before
            // it is saved, so both save paths store the same data.
            entryForm.fillUserFields(mTemplate, originalUserFieldsHolder, originalUserFields);
            mTemplate.setCaption(mCaptionFl.getEditText().getText().toString());
            mTemplate.setColor(DEFAULT_TIMER_TEMPLATE_COLOR);
            mTemplate.setLastUsed(lastUsedDate);
            if (mAttachedEntry != null) {
                // An existing entry takes its validated fields from the edited template.
                ServiceManager.getEntryTemplateService().fillEntryValidationsFromEntryTemplate(mAttachedEntry, mTemplate,
                        mAttachedEntryUfHolder, ufHolder, isOneIntervalServerCapability);
            } else {
                // Without an entry, a new one is made from the template only if the timer was
                // started here; otherwise only the template is saved.
                mAttachedEntry = mTimerClickedStartStamp != null ? ServiceManager.getEntryTemplateService().createEntryFromTimeSaver(
                        mTemplate, DateTime.now(), preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId(),
                        isOneIntervalServerCapability) : null;
            }
            boolean works;
            if (!mNewTimer) {
                mTemplate.setModifyDate(lastUsedDate);
                ServiceManager.getEntryTemplateService().saveTemplate(mTemplate, preferencesManager.getOperatorId());
                LOG.info("Timesaver template edited: " + mTemplate.getId());
                works = true;
            } else {
                works = ServiceManager.getEntryTemplateService().createAndSaveTimerTemplate(mTemplate,
                        ServiceManager.getUserFieldsService().getEntryValidations(mTemplate, ufHolder), preferencesManager.getTimekeeperId(),
                        preferencesManager.getOperatorId());
                LOG.info("Timesaver template created: " + mTemplate.getId());
            }
            if (works) {
                if (mAttachedEntry != null) {
                    try {
                        // The entry's timer is stopped from the first start stamp before the
                        // intervals are split and saved per day.
                        if (mTimerClickedStartStamp != null) {
                            TimerService.getTimerService().stopTimer(getActivity(),
                                    mAttachedEntry, mTimerClickedStartStamp, isOneIntervalServerCapability);
                        }
                        splitEntryByDaysAndSave(mAttachedEntry);
                    } catch (DayMaxReachedException e) {
                        WarningDialog warningDialog = new WarningDialog();
                        warningDialog.setMessage(e.getMessage());
                        warningDialog.setOnPositiveClickListener(onDayMaxDialogPositiveClickListener);
                        warningDialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                                LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name());
                    }
                } else {
                    SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager);
                    EventBus.getDefault().post(new TemplateCreatedEvent());
                    getActivity().finish();
                }
            } else {
                // Creating or saving the template failed, so the user is told and the screen
                // closes without touching any entry.
                Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.ERROR_CREATING_TEMPLATE),
                        Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            return true;
        } else if (id == 1) {
            // Deletion only happens after the user confirms through this dialog; its tag lets
            // onViewCreated re-attach the listener after re-creation.
            YesNoDialog yesNoDialog = new YesNoDialog();
            yesNoDialog.setMessage(TranslationService.getTranslation(Translations.TIMER_EDIT_MODE_DELETE_MESSAGE));
            yesNoDialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_DELETE_CAPTION));
            yesNoDialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
            yesNoDialog.setPositiveListener(getDeleteTimerClickListener());
            yesNoDialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                    LDialogFragment.TAG.DELETE_TIMERS_DIALOG.name());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves one entry per day group. The first group reuses the given entry and gets the whole
     * manual adjustment; each later group gets a clone with its own id and an adjustment of 0.
     * Example: 22:00–23:59:59 on day 1 plus a running 00:00 interval gives the original for day 1
     * and a clone for day 2 holding the running interval.
     */
    private void splitEntryByDaysAndSave(Entry entry) {
        List<List<Interval>> intervalsByDay = groupIntervalsByDay();
        Entry newEntry = entry;
        if (!intervalsByDay.isEmpty()) {
            boolean firstDayEntry = true;
            for (List<Interval> dayIntervals : intervalsByDay) {
                if (!firstDayEntry) {
                    newEntry = new Entry();
                    String id = newEntry.getId();
                    // The id is read before the copy and set back after it, so the clone keeps its
                    // own id and not the source's.
                    ReflectionUtils.cloneObject(Entry.class, entry, newEntry);
                    newEntry.setId(id);
                }
                // Each entry's work date is the start date of its first interval.
                newEntry.setWorkDate(dayIntervals.get(0).getStartTime().toLocalDate());
                saveEntryWithIntervalsAndManualAdjustment(newEntry, dayIntervals,
                        firstDayEntry ? mManualAdjustment : 0L);
                if (firstDayEntry) {
                    firstDayEntry = false;
                }
            }
        } else {
            // With no intervals at all, the entry is saved once with null intervals and the full
            // adjustment.
            saveEntryWithIntervalsAndManualAdjustment(newEntry, null, mManualAdjustment);
        }

        if (mOpenedInterval != null) {
            try {
                boolean isOneIntervalServerCapability = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
                // After the loop, newEntry is the last day's entry, which holds the running
                // interval because the iterator returns it last; the timer restarts on that entry.
                TimerService.getTimerService().startTimer(getActivity(), newEntry, isOneIntervalServerCapability);
            } catch (DayMaxReachedException e) {
                LOG.warn("Day max reached on timer template");
            }
        }
        // The template is linked to the last saved entry only when intervals were split.
        if (!intervalsByDay.isEmpty()) {
            ServiceManager.getEntryTemplateService().setEntryTemplateStatus(mTemplate, newEntry.getId());
            ServiceManager.getEntryTemplateService().saveTemplate(mTemplate, preferencesManager.getOperatorId());
        }
        SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager);
        EventBus.getDefault().post(new TemplateCreatedEvent());
        getActivity().finish();
    }

    private void saveEntryWithIntervalsAndManualAdjustment(Entry newEntry, List<Interval> intervals,
                                                           long manualAdjustment) {
        newEntry.setIntervals(intervals);
        newEntry.setManualAdjustment(manualAdjustment);
        boolean isOneIntervalServerCapability = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        // If the first save reports failure it is tried exactly once more, and the second result
        // is not checked.
        if (!ServiceManager.getEntryService().saveEntry(newEntry,
                ServiceManager.getUserFieldsService().getEntryValidations(newEntry, ufHolder),
                isOneIntervalServerCapability)) {
            ServiceManager.getEntryService().saveEntry(newEntry,
                    ServiceManager.getUserFieldsService().getEntryValidations(newEntry, ufHolder),
                    isOneIntervalServerCapability);
        }
    }

    /**
     * When overnight work is allowed, all intervals form one group. Otherwise a new group starts
     * whenever an interval's start date differs from the previous one, so only consecutive
     * same-day intervals share a group.
     */
    private List<List<Interval>> groupIntervalsByDay() {
        List<List<Interval>> intervalsByDay = new ArrayList<>();
        Iterator<Interval> it = getIntervalsIterator();
        LocalDate currentDate = null;
        List<Interval> dayIntervals = null;
        while (it.hasNext()) {
            Interval interval = it.next();
            if (SettingsService.workOvernightAllowed()) {
                if (dayIntervals == null) {
                    dayIntervals = new ArrayList<>();
                    intervalsByDay.add(dayIntervals);
                }
            } else {
                LocalDate intervalDate = interval.getStartTime().toLocalDate();
                if (!intervalDate.equals(currentDate)) {
                    dayIntervals = new ArrayList<>();
                    intervalsByDay.add(dayIntervals);
                    currentDate = intervalDate;
                }
            }
            dayIntervals.add(interval);
        }
        return intervalsByDay;
    }

    /**
     * Returns the closed intervals in list order, then the opened interval last, and reads the
     * fields live rather than from a copy.
     */
    private Iterator<Interval> getIntervalsIterator() {
        return new Iterator<Interval>() {

            private int mNextIndex;
            private Interval mNext;

            @Override
            public boolean hasNext() {
                return (mIntervals != null && mIntervals.size() > mNextIndex)
                        || (mOpenedInterval != null && mOpenedInterval != mNext);
            }

            @Override
            public Interval next() {
                if (mIntervals != null && mIntervals.size() > mNextIndex) {
                    mNext = mIntervals.get(mNextIndex++);
                } else if (mOpenedInterval != null && mOpenedInterval != mNext) {
                    mNext = mOpenedInterval;
                } else {
                    throw new NoSuchElementException();
                }
                return mNext;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    protected String getTitle() {
        // Creating and editing differ only by the title key chosen from mNewTimer.
        return TranslationService.getTranslation(mNewTimer ? Translations.NEW_TIMER : Translations.EDIT_TIMER);
    }

    @Override
    protected void showIntervalsFragment(GenericEntry entry, boolean shouldBlockUserFields) {
        // don't do anything for timer templates
    }

    @Override
    protected void updateAdditionalEntryData() {
        // don't do anything for timer templates
    }

    @Override
    protected GenericEntry getGenericEntry() {
        // The template is the object the base form fills and reads.
        return mTemplate;
    }

    private DialogInterface.OnClickListener getDeleteTimerClickListener() {
        return (dialog, which) -> {
            dialog.dismiss();
            // The template is wrapped in a one-item list for the bulk delete call, and its
            // last-used time is updated first.
            List<EntryTemplate> entries = new ArrayList<>();
            entries.add(mTemplate);
            mTemplate.setLastUsed(DateTime.now());
            ServiceManager.getEntryTemplateService().deleteEntryTemplates(entries);
            // After deleting, a sync is scheduled, listeners are told through the event, and the
            // screen closes.
            SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(getActivity(), preferencesManager);
            EventBus.getDefault().post(new TemplateCreatedEvent());
            getActivity().finish();
        };
    }

}
