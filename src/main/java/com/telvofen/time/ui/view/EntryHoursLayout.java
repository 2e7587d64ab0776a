package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.ui.R;

/**
 * The hours row of the entry form: the entry's amount, the timer that starts and stops it (shown
 * for today's entries), and under them the captured time of the day, which opens the capture.
 */
public class EntryHoursLayout extends LinearLayout {

    private final TextView hoursCaption;
    private final TextView hoursValue;
    private final Timer timer;
    private final View capturedContainer;
    private final TextView capturedValue;

    public EntryHoursLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.entry_view_hours, this);
        hoursCaption = findViewById(R.id.entry_hours_caption);
        hoursValue = findViewById(R.id.entry_hours_value);
        timer = findViewById(R.id.entry_hours_timer);
        capturedContainer = findViewById(R.id.entry_hours_captured);
        capturedValue = findViewById(R.id.entry_hours_captured_value);
        ((TextView) findViewById(R.id.entry_hours_captured_caption))
                .setText(TranslationService.getTranslation(Translations.ENTRY_CAPTURED_HOURS));
        hoursCaption.setText(TranslationService.getTranslation(Translations.ENTRY_HOURS));
    }

    /**
     * Shows the amount (seconds) in the display time mode; a correction is captioned as such.
     */
    public void setHours(long amount, boolean correction) {
        // The caption is set on every call, so an amount that stops being a correction gets the
        // normal caption back.
        hoursCaption.setText(TranslationService.getTranslation(correction ? Translations.CORRECTION_HOURS : Translations.ENTRY_HOURS));
        // The amount is in seconds, unlike setTime, which takes milliseconds.
        hoursValue.setText(DateUtils.getDateStringFromLong(amount, SettingsService.getDisplayTimeMode())
                + " " + TranslationService.getTranslation(Translations.HOUR_SHORT));
    }

    /** The time (ms) the timer shows and runs on from. */
    public void setTime(long millis) {
        // Milliseconds, not the seconds setHours takes.
        timer.setTime(millis);
    }

    public void setRunning(boolean running) {
        timer.setRunning(running);
    }

    public void setTimerListener(Timer.TimerListener listener) {
        timer.setTimerListener(listener);
    }

    public void showOrHideTimer(boolean show) {
        // GONE rather than INVISIBLE, so a hidden timer takes no room in the row.
        timer.setVisibility(show ? VISIBLE : GONE);
    }

    public void showOrHideCapturedTime(boolean show) {
        capturedContainer.setVisibility(show ? VISIBLE : GONE);
    }

    public void setCapturedHours(String hours) {
        capturedValue.setText(hours);
    }

    /**
     * Returned so the holder can react to taps on the captured time; this class sets no listener
     * on it.
     */
    public View getCapturedContainerView() {
        return capturedContainer;
    }
}
