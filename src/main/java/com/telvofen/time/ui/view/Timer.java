package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telvofen.time.ui.R;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;

/**
 * A start/stop button beside the running time. A tap on the button switches the state and tells
 * the listener; the listener may set the state back (for instance when the timer may not start).
 */
public class Timer extends LinearLayout implements View.OnClickListener {

    public interface TimerListener {
        void onTimerStarted();

        void onTimerStopped();
    }

    private final View button;
    private final FormattedChronometer chronometer;
    private final IconicFontDrawable startDrawable;
    private final IconicFontDrawable stopDrawable;
    private TimerListener timerListener;
    private boolean running;

    public Timer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.mainscreen_view_timer, this);
        button = findViewById(R.id.timer_button);
        chronometer = findViewById(R.id.timer_time);
        startDrawable = new IconicFontDrawable(context);
        startDrawable.setIcon(Icons.START_TIMER);
        startDrawable.setIconColor(getResources().getColor(R.color.timer_start_bg));
        stopDrawable = new IconicFontDrawable(context);
        stopDrawable.setIcon(Icons.STOP_TIMER);
        stopDrawable.setIconColor(getResources().getColor(R.color.timer_stop_bg));
        button.setOnClickListener(this);
        setRunning(false);
    }

    public void setTimerListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    public void setRunning(boolean running) {
        this.running = running;
        if (running) {
            chronometer.start();
        } else {
            chronometer.stop();
        }
        button.setBackground(running ? stopDrawable : startDrawable);
    }

    /**
     * The time (ms) the timer shows; while running it counts on from there.
     */
    public void setTime(long millis) {
        chronometer.setTime(millis);
    }

    public int getTimeSeconds() {
        return (int) (chronometer.getTime() / 1000L);
    }

    public View getButton() {
        return button;
    }

    @Override
    public void onClick(View v) {
        boolean start = !running;
        setRunning(start);
        if (timerListener != null) {
            if (start) {
                timerListener.onTimerStarted();
            } else {
                timerListener.onTimerStopped();
            }
        }
    }
}
