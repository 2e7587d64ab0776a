package com.telvofen.time.ui.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;

/**
 * A timer control: the time it shows, which runs on while the timer runs, and a start/stop button.
 * A tap on the button asks the listener to start or to stop; the listener sets the state with
 * setRunning.
 */
public class Timer extends LinearLayout {

    public interface TimerListener {
        void onTimerStarted();

        void onTimerStopped();
    }

    private final TextView timeView;
    private final ImageView button;
    private final IconicFontDrawable buttonIcon;
    private TimerListener timerListener;
    private boolean running;
    private long baseMillis;
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showTime();
            if (running) {
                postDelayed(this, 1000);
            }
        }
    };

    public Timer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        timeView = new TextView(context);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LayoutParams timeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeParams.rightMargin = dp(8);
        addView(timeView, timeParams);
        button = new ImageView(context);
        buttonIcon = new IconicFontDrawable(context);
        button.setImageDrawable(buttonIcon);
        int size = dp(40);
        addView(button, new LayoutParams(size, size));
        button.setOnClickListener(v -> {
            if (timerListener == null) return;
            if (running) {
                timerListener.onTimerStopped();
            } else {
                timerListener.onTimerStarted();
            }
        });
        showState();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTimerListener(TimerListener listener) {
        timerListener = listener;
    }

    public void setRunning(boolean running) {
        if (this.running == running) return;
        baseMillis = currentMillis();
        startedAt = SystemClock.elapsedRealtime();
        this.running = running;
        showState();
    }

    /** The time (ms) shown, from which a running timer goes on. */
    public void setTime(long millis) {
        baseMillis = millis;
        startedAt = SystemClock.elapsedRealtime();
        showTime();
    }

    public int getTimeSeconds() {
        return (int) (currentMillis() / 1000);
    }

    public ImageView getButton() {
        return button;
    }

    private long currentMillis() {
        return running ? baseMillis + SystemClock.elapsedRealtime() - startedAt : baseMillis;
    }

    private void showState() {
        buttonIcon.setIcon(running ? Icons.STOP_TIMER : Icons.START_TIMER);
        buttonIcon.setIconColor(ContextCompat.getColor(getContext(), running ? R.color.timer_stop_bg : R.color.timer_start_bg));
        button.setContentDescription(TranslationService.getTranslation(running ? Translations.STOP_TIMER_NOW : Translations.START_TIMER));
        removeCallbacks(tick);
        tick.run();
    }

    private void showTime() {
        long seconds = Math.max(0, currentMillis() / 1000);
        timeView.setText(String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(tick);
            tick.run();
        }
    }
}
