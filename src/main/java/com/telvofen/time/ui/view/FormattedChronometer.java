package com.telvofen.time.ui.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a time in milliseconds as HH:MM:SS and, once started, counts it on every second. In the
 * short form (showOnlyMMSS) the hours are left out while they are zero.
 */
public class FormattedChronometer extends TextView {

    private static final long TICK = 1000L;

    /** Time counted up to startedAt (ms). */
    private long time;
    /** SystemClock.elapsedRealtime() at the last start or setTime while running. */
    private long startedAt;
    private boolean running;
    private boolean onlyMMSS;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateText();
            if (running) {
                // Each tick is posted after the previous one ran, so ticks may drift; the text is
                // taken from the clock each time, so the shown time does not.
                postDelayed(this, TICK);
            }
        }
    };

    public FormattedChronometer(Context context) {
        super(context);
        // Shows 00:00:00 until a time is set.
        updateText();
    }

    public FormattedChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    /**
     * The time shown now, in milliseconds.
     */
    public long getTime() {
        // elapsedRealtime never jumps when the wall clock is changed and keeps counting through
        // sleep.
        return running ? time + SystemClock.elapsedRealtime() - startedAt : time;
    }

    public void setTime(long millis) {
        time = millis;
        // Restarting the base means that, while running, the count goes on from millis instead of
        // adding the time already run.
        startedAt = SystemClock.elapsedRealtime();
        updateText();
    }

    public void start() {
        if (!running) {
            startedAt = SystemClock.elapsedRealtime();
            running = true;
            // Clearing first keeps a single tick chain running.
            removeCallbacks(tick);
            postDelayed(tick, TICK);
        }
        updateText();
    }

    public void stop() {
        if (running) {
            // Elapsed time is folded into time before running is cleared, because getTime reads
            // running.
            time = getTime();
            running = false;
            removeCallbacks(tick);
        }
        updateText();
    }

    public void showOnlyMMSS(boolean onlyMMSS) {
        this.onlyMMSS = onlyMMSS;
        updateText();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ticks stop while detached but running stays true; reattaching resumes them, and the time
        // counted meanwhile still shows since it comes from the clock.
        removeCallbacks(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(tick);
            postDelayed(tick, TICK);
        }
    }

    private void updateText() {
        // E.g. 3,725,000 ms is 3725 s, shown 01:02:05; in the short form 125,000 ms shows 02:05.
        // Hours do not wrap, so 90,000 s shows 25:00:00.
        long seconds = getTime() / 1000L;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        setText(onlyMMSS && hours == 0
                ? String.format(Locale.US, "%02d:%02d", minutes, secs)
                : String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs));
    }
}
