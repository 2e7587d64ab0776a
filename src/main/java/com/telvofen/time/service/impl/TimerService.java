/*
 * Tracks the single entry whose timer is running and closes its open interval when another timer
 * starts or when it is stopped. The current entry lives in one shared instance, and every method
 * that touches it is synchronized. Stopping refreshes the entry, closes its interval, recomputes
 * its rounded amount, checks it against the daily maximum and saves it. startTimer relies on
 * stopTimer clearing the current entry before it stores the new one.
 */
package com.telvofen.time.service.impl;

import android.content.Context;
import android.util.Pair;

import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.utils.EntryUtils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class TimerService {

    private static final Logger LOG = Logger.getLogger(
            TimerService.class.getSimpleName(), 
            TelvoFenLoggerFactory.getInstance());
	
	private volatile Entry mCurrentEntry;
	
	/**
	 * Holder class: the JVM creates INSTANCE once, on the first call to getTimerService, using
	 * thread-safe class initialization.
	 */
	private static final class TimerServiceHolder {
		private static final TimerService INSTANCE = new TimerService();
	}
	
	public static TimerService getTimerService() {
		return TimerServiceHolder.INSTANCE;
	}
	
	private TimerService() {
	}
	
	public synchronized boolean isTimerRunning() {
		return mCurrentEntry != null;
	}

	/**
	 * Only the last opened interval stays open, and each earlier one is stopped at the start time
	 * of the next one in the list. Example: intervals opened at 9:00, 10:00 and 11:00 end at 10:00
	 * and 11:00, and the 11:00 entry becomes current. If that entry has the current entry's id,
	 * the existing object is kept. With no opened intervals, no timer is current.
	 */
	public synchronized void closeAllOpenedIntervalsExceptOne(final boolean workOvernight) {
		final List<? extends Pair<Interval, Entry>> intervals = IntervalsService.getOpenedIntervalsForCurrentDay(SettingsService.workOvernightAllowed());
		if(intervals.size() > 0) {
			for(int i = 0; i < intervals.size() - 1; i++) {
				final Entry entry = intervals.get(i).second;
				entry.stopTimer(intervals.get(i + 1).first.getStartTime());
				ServiceManager.getEntryService().saveEntry(
						entry,
						workOvernight);
			}
			final Entry entry = intervals.get(intervals.size() - 1).second;
			if(mCurrentEntry == null || !mCurrentEntry.getId().equalsIgnoreCase(entry.getId())) {
				mCurrentEntry = entry;
			}
		} else {
			mCurrentEntry = null;
		}
		
		logCurEntry("closeAllOpenedIntervalsExceptOne");
	}
	
	private void logCurEntry(final String context) {
        
        LOG.debug(context + ": current entry = [" + mCurrentEntry + "]" 
                    + (mCurrentEntry != null ?  ", id=[" + mCurrentEntry.getId() + "]" : ""));
	}
	
	/**
	 * The previous entry is stopped at the start of the new entry's opened interval, if it has
	 * one, so the two do not overlap. Otherwise it is stopped at the present time.
	 */
	public synchronized void startTimer(Context context, Entry entry, boolean workOvernight) throws DayMaxReachedException {
		DateTime stopTimer = DateTime.now();
		if(entry.getOpenedInterval() != null) {
			stopTimer = entry.getOpenedInterval().getStartTime();
		}
		stopTimer(context, entry, stopTimer, workOvernight);
		mCurrentEntry = entry;
		
		logCurEntry("startTimer");
	}

	public synchronized void stopTimer(final Context context, final Entry entry, final DateTime stopTimer, final boolean workOvernight) throws DayMaxReachedException {
		try {
			// Nothing is saved when no timer runs or when the given entry is the running one, but
			// the finally block still clears the current entry.
			if(mCurrentEntry != null && (entry == null || !mCurrentEntry.getId().equalsIgnoreCase(entry.getId()))) {
				ServiceManager.getEntryService().refreshEntry(mCurrentEntry);
				if(mCurrentEntry.getOpenedInterval() != null) {
					mCurrentEntry.stopTimer(stopTimer);
					Map<Validation.ValidationPriority, Validation> validations = ServiceManager.getUserFieldsService().getEntryValidations(mCurrentEntry);
					RoundingUtils.RoundingParams params = RoundingUtils.getRoundingParams(
							validations);
					mCurrentEntry.setAmount(RoundingUtils.roundTime(
							params,
							(mCurrentEntry.getManualAdjustment() + IntervalsUtils.getTotalTimeForEntryIntervals(mCurrentEntry.getIntervals(),
							workOvernight))));
					// A non-null remainder means the amount hit the daily maximum. It becomes the
					// manual adjustment, the entry is saved, and then DayMaxReachedException is
					// thrown.
					final Long remainder = EntryUtils.validateEntryAmountAndGetManualAdjustment(context, mCurrentEntry, params, false);
					if (remainder != null) {
						mCurrentEntry.setManualAdjustment(remainder);
					}
					// If the first save reports false, it is tried once more with the same
					// arguments, and that second result is not checked.
					if (!ServiceManager
							.getEntryService()
							.saveEntry(
                                    mCurrentEntry,
                                    validations,
                                    remainder != null,
									workOvernight)) {
						ServiceManager
								.getEntryService()
								.saveEntry(
                                        mCurrentEntry,
                                        validations,
                                        remainder != null,
										workOvernight);
					}

					if (remainder != null) {
						throw new DayMaxReachedException(TranslationService
								.getTranslationOvernightTimerDayMaxEntry(
										workOvernight,
										SettingsService.getDayMaxHours(),
										DateUtils.getDateInLocalFormat(mCurrentEntry.getWorkDate())
										));
					}
				}
			}
		} finally {
			logCurEntry("stopTimer");

			mCurrentEntry = null;
		}
	}

	public synchronized long getTotalForCurrentEntry(boolean workOvernight) {
		return getTotalForCurrentEntry(null,
				workOvernight);
	}

	public synchronized long getTotalForCurrentEntry(String excludeId,
			boolean workOvernight) {
		// Returns 0 when no timer runs, when the running entry has the excluded id, or when it has
		// no opened interval. Otherwise it returns the rounded sum of the manual adjustment and
		// the interval time.
		if(mCurrentEntry != null && (excludeId == null || !mCurrentEntry.getId().equalsIgnoreCase(excludeId))) {
			ServiceManager.getEntryService().refreshEntry(mCurrentEntry);
			if(mCurrentEntry.getOpenedInterval() != null) {
				return RoundingUtils.roundTime(
						RoundingUtils
								.getRoundingParams(ServiceManager
										.getUserFieldsService()
										.getEntryValidations(mCurrentEntry)),
						(mCurrentEntry.getManualAdjustment() + IntervalsUtils.getTotalTimeForEntryIntervals(mCurrentEntry.getIntervals(), workOvernight)));
			}
		}
		return 0;
	}
	
	/**
	 * Clears the running entry without closing its interval or saving it.
	 */
	public synchronized void stopTimer() {
		mCurrentEntry = null;
		
		logCurEntry("stopTimer");
	}
	
	public synchronized Entry getCurrentEntry() {
		return mCurrentEntry;
	}
}
