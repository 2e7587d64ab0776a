/*
 * Abstract contract for starting and stopping a timer on a TimeSaverEntry, either now or at a
 * given DateTime, plus a stop that takes a minute limit and a replace flag. Starting may throw
 * DayMaxReachedException. One listener, replaced on each set and possibly null, is kept in
 * mListener where subclasses can reach it.
 */
package com.telvofen.time.core.utils;

import android.content.Context;

import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.TimeSaverEntry;

import org.joda.time.DateTime;

public abstract class TimerUpdater {

	protected TimerUpdaterListener mListener;

	public void setTimerUpdaterListener(TimerUpdaterListener listener) {
		mListener = listener;
	}

	public abstract void startTimer(Context context, TimeSaverEntry activeTimer) throws DayMaxReachedException;

	public abstract void stopTimer(Context context, TimeSaverEntry activeTimer);

	public abstract void startTimer(Context context, TimeSaverEntry activeTimer, DateTime dateTime) throws DayMaxReachedException;

	public abstract void stopTimer(Context context, TimeSaverEntry activeTimer, DateTime dateTime);

	public abstract void stopAndFitToTimer(Context context, TimeSaverEntry activeTimer, int minutesLimit, boolean replace);

	public interface TimerUpdaterListener {
		void onTaskFinished();
	}

}
