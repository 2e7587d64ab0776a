/*
 * Lets the user pick a start and a stop time of day in an alert dialog. The dialog title shows the
 * chosen range, and the save button is enabled only while that range is acceptable. init fills two
 * TimePickers from the supplied Interval, or from the current time, and registers this fragment as
 * their change listener. Each change re-runs updateDialog and getTitle, which apply the same
 * start-versus-stop check. A stop time earlier than the start is accepted only when overnight work
 * is allowed or the server capabilities report a single interval. onDismiss calls the dismiss
 * callback without a null check, so setOnDialogDismissed has to be called before the dialog
 * closes.
 */
package com.telvofen.time.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

public class IntervalPickerDialog extends BaseDialogFragment implements TimePicker.OnTimeChangedListener {
    public static final String TAG = IntervalPickerDialog.class.getName();
    private TimePicker starTimePicker;
    private TimePicker stopTimePicker;
    /**
     * Index of the tab shown first in the tabbed layout: 0 is the start-time tab and 1 is the
     * stop-time tab, in the order initPhone adds them.
     */
    private int mCurrentTab;
    private PreferencesManager preferencesManager;
    private ServerCapabilitiesProvider serverCapabilitiesProvider;
    private Interval interval;
    private OnDialogDismissed onDialogDismissed;
    private boolean is24HoursMode;
    /**
     * Read once in the constructor, so it stays fixed for the whole lifetime of this dialog.
     */
    private final boolean workOvernightAllowed;
    private View.OnClickListener onPositiveClickListener;

    public IntervalPickerDialog() {
        is24HoursMode = false;
        mCurrentTab = 0;
        workOvernightAllowed = SettingsService.workOvernightAllowed();
    }

    /**
     * Builds the alert with a title and buttons. The save action itself is attached later, in
     * onResume.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides the constructor's default with the device's clock preference. Both the picker
        // display and the title format follow this value.
        is24HoursMode = DateFormat.is24HourFormat(getActivity());
        preferencesManager = new PreferencesManager(getActivity());
        // Created before getTitle runs below, because the title's validity check asks this
        // provider whether the server is in single-interval mode.
        serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferencesManager);
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        // getTitle reads both pickers, so it relies on init having assigned them by this point.
        dialog.setTitle(getTitle());
        // The listener is deliberately null here: the real click handling is installed on the
        // button view in onResume.
        dialog.setButton(Dialog.BUTTON_POSITIVE, TranslationService.getTranslation(Translations.BTN_SAVE_CAPTION), (DialogInterface.OnClickListener) null);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return dialog;

    }

    /**
     * The dismiss callback runs before the framework's own dismiss handling, and it must be
     * non-null.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        onDialogDismissed.onDismiss();
        super.onDismiss(dialog);
    }

    public void setOnPositiveClickListener(View.OnClickListener onPositiveClickListener) {
        this.onPositiveClickListener = onPositiveClickListener;
    }

    public void setOnDialogDismissed(OnDialogDismissed onDialogDismissed) {
        this.onDialogDismissed = onDialogDismissed;
    }

    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    public Interval getInterval() {
        return interval;
    }

    @Override
    public void onResume() {
        super.onResume();

        // AlertDialog buttons exist only once the dialog is shown, which is why this is done here
        // rather than in onCreateDialog. Setting a View listener on the button bypasses the
        // dialog's automatic dismiss, so the supplied listener decides whether to close.
        if (onPositiveClickListener != null) {
            AlertDialog d = (AlertDialog) getDialog();
            d.getButton((Dialog.BUTTON_POSITIVE)).setOnClickListener(onPositiveClickListener);
        }

        // Sets the initial enabled state of the save button so it matches the pickers' current
        // values.
        updateDialog(getDialog());
    }

    public void setCurrentTab(int tab) {
        mCurrentTab = tab;
    }

    /**
     * getCurrentHour is always 0 to 23, even in 12-hour display, and seconds are zero. getStopTime
     * follows the same rules.
     */
    public LocalTime getStartTime() {
        return new LocalTime(starTimePicker.getCurrentHour(), starTimePicker.getCurrentMinute());
    }

    public LocalTime getStopTime() {
        return new LocalTime(stopTimePicker.getCurrentHour(), stopTimePicker.getCurrentMinute());
    }

    @SuppressWarnings("deprecation")
    private void initPhone() {
        TabHost tabHost = view.findViewById(android.R.id.tabhost);
        tabHost.setup();

        //add first tab - start time
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab1");
        tabSpec.setIndicator(TranslationService.getTranslation(Translations.INTERVAL_START_CAPTION));
        tabSpec.setContent(R.id.scroll_view_1);

        tabHost.addTab(tabSpec);

        //add second tab - stop time
        tabSpec = tabHost.newTabSpec("Tab2");
        tabSpec.setIndicator(TranslationService.getTranslation(Translations.INTERVAL_STOP_CAPTION));
        tabSpec.setContent(R.id.scroll_view_2);
        tabHost.addTab(tabSpec);

        // Gives every tab indicator the custom background drawable.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); ++i) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.intervals_tab_indicator);
        }

        // Uses the tab chosen through setCurrentTab, which must be called before init to take
        // effect.
        tabHost.setCurrentTab(mCurrentTab);
    }

    /**
     * Returns either the invalid-interval caption or the range formatted for the current clock
     * mode.
     */
    private String getTitle() {
        int startHour = starTimePicker.getCurrentHour();
        int startMin = starTimePicker.getCurrentMinute();
        int stopHour = stopTimePicker.getCurrentHour();
        int stopMin = stopTimePicker.getCurrentMinute();

        //return error if startTime > stopTime
        Minutes minutes = Minutes.minutesBetween(new LocalTime(startHour, startMin, 0), new LocalTime(stopHour, stopMin, 0));
        if (minutes.getMinutes() < 0 && !workOvernightAllowed && !serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval()) {
            return TranslationService.getTranslation(Translations.INVALID_INTERVAL_CAPTION);
        }

        StringBuilder sb = new StringBuilder();

        if (is24HoursMode) {
            // The hour is unpadded and the minutes are two digits. For example, 9:05 and 17:30
            // produce "9:05  - 17:30 ".
            sb.append(startHour).append(":").append(String.format("%02d", startMin)).append(" ");
            sb.append(" - ").append(stopHour).append(":").append(String.format("%02d", stopMin)).append(" ");
        } else {
            boolean startAm = startHour < 12 ? true : false;
            boolean stopAm = stopHour < 12 ? true : false;

            // The hour is taken modulo 12, with 0 shown as 12, and zero minutes are omitted. For
            // example, 0:00 and 12:30 produce "12 AM - 12:30 PM".
            int h = startHour % 12;
            sb.append(h > 0 ? h : 12);
            if (startMin != 0) {
                sb.append(":").append(String.format("%02d", startMin));
            }
            sb.append(" ").append(startAm ? "AM" : "PM");

            sb.append(" - ");

            h = stopHour % 12;
            sb.append(h > 0 ? h : 12);
            if (stopMin != 0) {
                sb.append(":").append(String.format("%02d", stopMin));
            }
            sb.append(" ").append(stopAm ? "AM" : "PM");
        }

        return sb.toString();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Acts only when a dialog is attached, then keeps the button state and the title in step
        // with both pickers.
        if (getDialog() != null) {
            updateDialog(getDialog());
            getDialog().setTitle(getTitle());
        }
    }

    /**
     * Equal times give 0 minutes, which counts as valid. Only a negative span disables save, and
     * only when neither single-interval mode nor overnight work is in effect.
     */
    private void updateDialog(Dialog dialog) {
        int startHour = starTimePicker.getCurrentHour();
        int startMin = starTimePicker.getCurrentMinute();
        int stopHour = stopTimePicker.getCurrentHour();
        int stopMin = stopTimePicker.getCurrentMinute();

        //disable saving if startTime > stopTime
        Minutes minutes = Minutes.minutesBetween(new LocalTime(startHour, startMin, 0), new LocalTime(stopHour, stopMin, 0));
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
                .setEnabled(serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval() || workOvernightAllowed || minutes.getMinutes() >= 0);
    }

    @Override
    protected void init() {
        // Chooses the layout by whether it contains a TabHost: tabs on one layout, labelled
        // side-by-side pickers on the other.
        if (view.findViewById(android.R.id.tabhost) != null) {
            initPhone();
        } else {
            TextView tv = view.findViewById(R.id.start_time_tv);
            tv.setText(TranslationService.getTranslation(Translations.INTERVAL_START_CAPTION));

            tv = view.findViewById(R.id.stop_time_tv);
            tv.setText(TranslationService.getTranslation(Translations.INTERVAL_STOP_CAPTION));
        }

        starTimePicker = view.findViewById(R.id.start_time_picker);
        starTimePicker.setIs24HourView(is24HoursMode);

        stopTimePicker = view.findViewById(R.id.stop_time_picker);
        stopTimePicker.setIs24HourView(is24HoursMode);

        // Listeners are attached before the initial values are set, so those assignments can reach
        // onTimeChanged. That callback acts only once a dialog exists.
        starTimePicker.setOnTimeChangedListener(this);
        stopTimePicker.setOnTimeChangedListener(this);

        // An existing interval is edited in place. Otherwise both pickers start at the current
        // time, which is a zero-length range and still valid.
        if (interval != null) {
            starTimePicker.setCurrentHour(interval.getStartTime().get(DateTimeFieldType.hourOfDay()));
            starTimePicker.setCurrentMinute(interval.getStartTime().get(DateTimeFieldType.minuteOfHour()));
            stopTimePicker.setCurrentHour(interval.getStopTime().get(DateTimeFieldType.hourOfDay()));
            stopTimePicker.setCurrentMinute(interval.getStopTime().get(DateTimeFieldType.minuteOfHour()));
        } else {
            LocalTime now = LocalTime.now();
            starTimePicker.setCurrentHour(now.get(DateTimeFieldType.hourOfDay()));
            starTimePicker.setCurrentMinute(now.get(DateTimeFieldType.minuteOfHour()));
            stopTimePicker.setCurrentHour(now.get(DateTimeFieldType.hourOfDay()));
            stopTimePicker.setCurrentMinute(now.get(DateTimeFieldType.minuteOfHour()));
        }
    }

}
