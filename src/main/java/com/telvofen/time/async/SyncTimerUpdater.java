/*
 * Starts and stops entry timers synchronously through the local services. Stopping closes the open
 * interval, then rounds and validates the amount. It merges string user fields from the stored
 * entry and saves. Finally it stops the global TimerService, refreshes the template's last-used
 * time, marks the item persisted and notifies the listener. Starting takes the existing entry or
 * creates one from the template, and stops any other active timer, keeping a day-maximum warning.
 * It validates the day maximum, throwing after stopping the timer if that fails. It then opens the
 * interval, saves with one retry, and starts TimerService. The single-interval mode is read from
 * the server capabilities on every call.
 */
package com.telvofen.time.async;

import android.content.Context;
import android.text.TextUtils;

import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.udf.UFResultHolder;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.core.utils.TimerUpdater;
import com.telvofen.time.core.utils.UDFUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.service.impl.TimerService;
import com.telvofen.time.utils.EntryUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class SyncTimerUpdater extends TimerUpdater {

    private final PreferencesManager preferencesManager;
    private final ServerCapabilitiesProvider serverCapabilitiesProvider;

    public SyncTimerUpdater(PreferencesManager preferencesManager,
                            ServerCapabilitiesProvider serverCapabilitiesProvider) {
        this.preferencesManager = preferencesManager;
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
    }

    @Override
    public void stopTimer(Context context, TimeSaverEntry entry) {
        // The two-argument forms use the current time as the stamp.
        stopTimer(context, entry, DateTime.now());
    }

    @Override
    public void stopTimer(Context context, TimeSaverEntry entry, DateTime stamp) {
        Entry activeEntry = entry.getEntry();
        // The capability is read on each call, so a changed server setting applies from the next
        // stop.
        final boolean isSingleInterval =  this.serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();

        // Without an open interval, the entry itself is not touched or saved. TimerService is
        // still stopped, and the template, persisted and listener steps still run.
        if (activeEntry.getOpenedInterval() != null) {
            activeEntry.stopTimer(stamp);
            Map<Validation.ValidationPriority, Validation> validations = ServiceManager.getUserFieldsService().getEntryValidations(activeEntry);
            RoundingUtils.RoundingParams params = RoundingUtils.getRoundingParams(validations);
            // The amount rounded is the manual adjustment plus the interval total; an adjustment
            // of 300 with intervals totalling 1200 passes 1500 to roundTime.
            activeEntry.setAmount(RoundingUtils.roundTime(params, activeEntry.getManualAdjustment() +
                    IntervalsUtils.getTotalTimeForEntryIntervals(activeEntry.getIntervals(), isSingleInterval)));
            Long manualAdjustment = EntryUtils.validateEntryAmountAndGetManualAdjustment(context, activeEntry, params, isSingleInterval);
            // A non-null value replaces the manual adjustment; null keeps the current one.
            if (manualAdjustment != null) {
                activeEntry.setManualAdjustment(manualAdjustment);
            }

            // use the stored version of the entry and copy over string user fields that are not among its current user fields
            Entry entry2 = ServiceManager.getEntryService().getEntryById(activeEntry.getId());
            // An entry not yet stored falls back to the in-memory entry as its own source.
            if(entry2 == null)
                entry2 = activeEntry;
            UFResultHolder userFieldNative = ServiceManager.getUserFieldsService().getUserFields(entry2);
            Map<Integer, Object> userFieldsJS = UDFUtils.getUserFieldsMap(entry2);
            UFResultHolder uf = new UFResultHolder();    // we need this helper object to get original uf values in the next statement
            // The user fields are copied into a new map, so the checks below read a snapshot
            // separate from the service result.
            uf.setUserFields(new HashMap<>(userFieldNative.getUserFields()));
            for(Integer ufid: userFieldsJS.keySet()) {
                // Only string values whose id is missing from the native fields are added; with
                // {5:"a", 7:12} and no native fields, only field 5 is added.
                if(!uf.getUserFields().containsKey(ufid) && userFieldsJS.get(ufid) instanceof String) {
                    activeEntry.addUserFieldValueHolder(ufid, (String)userFieldsJS.get(ufid));
                }
            }

            ServiceManager.getEntryService().saveEntry(activeEntry, validations, true, isSingleInterval);
        }
        // The global timer is stopped whether or not the entry had an open interval.
        TimerService.getTimerService().stopTimer();

        // Last-used time is refreshed only for a template with a non-empty id.
        if (entry.getTemplate() != null && !TextUtils.isEmpty(entry.getTemplate().getId())) {
            entry.getTemplate().setLastUsed(DateTime.now());
            ServiceManager.getEntryTemplateService().saveTemplate(entry.getTemplate(), preferencesManager.getOperatorId());
        }

        entry.setPersisted(true);

        if (mListener != null)
            mListener.onTaskFinished();
    }

    @Override
    public void startTimer(Context context, TimeSaverEntry timeSaverEntry) throws DayMaxReachedException {
        startTimer(context, timeSaverEntry, DateTime.now());
    }

    @Override
    public void startTimer(Context context, TimeSaverEntry timeSaverEntry, DateTime stamp) throws DayMaxReachedException {
        final boolean isSingleInterval =  this.serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        Map<Validation.ValidationPriority, Validation> validations = null;
        Entry entry = timeSaverEntry.getEntry();
        if (entry != null) {
            entry = timeSaverEntry.getEntry();
            // Validations are computed only for an existing entry; for a newly created entry they
            // stay null and are passed to saveEntry as null.
            validations = ServiceManager.getUserFieldsService().getEntryValidations(entry);
            entry.setAmount(RoundingUtils.roundTime(validations, entry.getManualAdjustment() +
                    IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), isSingleInterval)));
        } else {
            // A new entry is built from the template, starting at the given stamp.
            entry = ServiceManager.getEntryTemplateService().createEntryFromTimeSaver(
                    timeSaverEntry.getTemplate(), stamp, preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId(), isSingleInterval);
        }

        String warning = null;
        try {
            //if there is another active entry - stop it and test for exception when starting next entry
            TimerService.getTimerService().stopTimer(context, entry, stamp, isSingleInterval);
        } catch (DayMaxReachedException e) {
            // A day-maximum problem with the previously active entry is only kept as a warning,
            // and starting continues.
            warning = e.getMessage();
        }

        try {
            EntryUtils.validateEntryAmount(context, entry, false, isSingleInterval);
        } catch (DayMaxReachedException e) {
            // When the new entry itself exceeds the day maximum, TimerService is stopped and the
            // message is shown, joined to any earlier warning by a blank line ("A" and "B" become
            // "A\n\nB"). The exception is then rethrown, so nothing is saved or started.
            TimerService.getTimerService().stopTimer();

            EntryUtils.showDayMaxMessage(context, TextUtils.isEmpty(warning) ? e.getMessage() : warning + "\n\n" + e.getMessage());

            throw e;
        }

        // show warning about max day for active entry but do not throw exception because starting of the timer should succeed
        if (!TextUtils.isEmpty(warning))
            EntryUtils.showDayMaxMessage(context, warning);

        entry.startTimer(stamp);

        List<Interval> oldValue = entry.getIntervals();
        long oldAmount = entry.getManualAdjustment();

        // If the first save returns false, the intervals and adjustment read just before it are
        // restored and the entry is saved a second time.
        if (!ServiceManager.getEntryService().saveEntry(entry, validations, false, isSingleInterval)) {
            entry.setIntervals(oldValue);
            entry.setManualAdjustment(oldAmount);
            ServiceManager.getEntryService().saveEntry(entry, validations, false, isSingleInterval);
        }

        TimerService.getTimerService().startTimer(context, entry, isSingleInterval);
        // An entry created from the template is attached to the time saver item, so a later stop
        // finds it through getEntry.
        if (timeSaverEntry.getEntry() == null) {
            ServiceManager.getEntryTemplateService().saveTemplate(timeSaverEntry.getTemplate(), preferencesManager.getOperatorId());
            timeSaverEntry.setEntry(entry);
        }

        if (timeSaverEntry.getTemplate() != null && !TextUtils.isEmpty(timeSaverEntry.getTemplate().getId())) {
            timeSaverEntry.getTemplate().setLastUsed(DateTime.now());
            ServiceManager.getEntryTemplateService().saveTemplate(timeSaverEntry.getTemplate(), preferencesManager.getOperatorId());
        }
        // The item is marked persisted only after all saves and the timer start above.
        timeSaverEntry.setPersisted(true);

        if (mListener != null)
            mListener.onTaskFinished();
    }

    @Override
    public void stopAndFitToTimer(Context context, TimeSaverEntry timeSaverEntry, int day, boolean stopInDay) {
        Entry entry = timeSaverEntry.getEntry();
        // The stop stamp is computed from the entry, the day and stopInDay, then the normal stop
        // path runs with it.
        stopTimer(context, timeSaverEntry, IntervalsUtils.calculateStopStamp(entry, day, stopInDay));
    }
}
