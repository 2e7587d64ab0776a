package com.telvofen.time.core.utils;

/**
 * Timer updater whose implementations must let a caller wait for an update in progress and stop
 * the ones after it.
 */
public abstract class AbstractTimerAsyncUpdater extends TimerUpdater {
	
	/**
	 * Cancels the next timer update.
	 * Waits for the current timer update to complete.
	 */
	public abstract void waitForCurrentAndCancelTheRest();
	
	
}
