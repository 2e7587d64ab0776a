/*
 * Watches clock broadcasts and posts events on the default EventBus. When the local date differs
 * from the last date seen, it posts NotificationsEvent(0) and stores the new date. Otherwise a
 * time or zone change posts a TimeReceiverEvent, and a plain tick posts nothing. INTENT_FILTER
 * lists the three actions to register the receiver with.
 */
package com.telvofen.time.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telvofen.time.ui.event.NotificationsEvent;
import com.telvofen.time.ui.event.TimeReceiverEvent;

import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class TimeReceiver extends BroadcastReceiver {
    public static final IntentFilter INTENT_FILTER;

    static {
        INTENT_FILTER = new IntentFilter();
        INTENT_FILTER.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        INTENT_FILTER.addAction(Intent.ACTION_TIME_CHANGED);
        INTENT_FILTER.addAction(Intent.ACTION_TIME_TICK);
    }

    /**
     * Last date seen, taken when the receiver is created, so each date change is reported once.
     */
    private LocalDate date = LocalDate.now();

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_TIME_TICK:
                if (!LocalDate.now().isEqual(this.date)) {
                    this.date = LocalDate.now();
                    EventBus.getDefault().post(new NotificationsEvent(0));
                }
                break;
            case Intent.ACTION_TIMEZONE_CHANGED:
                // Joda keeps its own default zone, so it is reset from the Java zone before dates
                // are compared. The code then falls through into the time-changed branch.
                DateTimeZone.setDefault(DateTimeZone.forID(TimeZone.getDefault().getID()));
                // No break;
            case Intent.ACTION_TIME_CHANGED:
                if (!LocalDate.now().isEqual(this.date)) {
                    this.date = LocalDate.now();
                    EventBus.getDefault().post(new NotificationsEvent(0));
                } else {
                    // Same date, so a clock or zone change within the day still gets an event.
                    EventBus.getDefault().post(new TimeReceiverEvent());
                }
                break;
        }
    }
}
