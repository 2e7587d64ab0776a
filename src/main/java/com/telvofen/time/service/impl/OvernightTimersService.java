/*
 * Splits a timer entry that ran past midnight into one entry per calendar day. It either stops the
 * timer at a given past moment (stopTimerInPast, stopTimerNow) or carries it into today and keeps
 * it running (leaveTimerRunning). Both paths stop the original entry, then repeatedly turn the
 * same Entry object into the next day's entry through getEntryWithNewTime, so each save must
 * happen before the next rewrite. After each day is built, correctAmount trims it to the daily
 * hour cap, and each trimmed day adds a date caption to the returned list. An
 * IllegalStateException yields an empty list, but entries saved before it stay saved.
 */
package com.telvofen.time.service.impl;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class OvernightTimersService {

    private static final Logger LOG = Logger.getLogger(OvernightTimersService.class.getSimpleName(),
            TelvoFenLoggerFactory.getInstance());

    public static List<String> stopTimerInPast(String entryId, LocalDate lastDate, LocalTime lastTime,
            boolean checkAdjacentTimers)
    {
        try {
            // The setting is in hours; correctAmount scales it by 3600 before comparing it with
            // day totals.
            long maxMilliseconds = SettingsService.getDayMaxHours();

            List<String> modifiedDates = new ArrayList<String>();

            Entry currEntry = ServiceManager.getEntryService().getEntryById(entryId);
            LocalDate dateForEntry = currEntry.getWorkDate();
            // lastDate and lastTime are read in the default zone and then shifted to the entry's
            // own offset, so the same-day test below uses the entry's calendar.
            DateTime splitTime = lastDate.toDateTime(lastTime).withZone(
                    DateUtils.fromOffset(currEntry.getTimezone()));

            // Example: an entry worked on Monday and stopped at Monday 18:00 takes this branch;
            // stopped at Wednesday 09:00 it goes to the else branch with amountOfDays = 2.
            if (splitTime.toLocalDate().isEqual(dateForEntry)) {
                // timer finished on the same day
                currEntry.stopTimer(splitTime);

                // A true result means the entry was capped, so its date is reported to the caller.
                if (correctAmount(maxMilliseconds, currEntry, checkAdjacentTimers)) {
                    String dateMessage = DateUtils.getDateInLocalFormat(currEntry.getWorkDate());
                    modifiedDates.add(DateUtils.getDateCaption(currEntry.getWorkDate(), dateMessage));
                }

                ServiceManager.getEntryService().saveEntry(currEntry, checkAdjacentTimers);
            } else {
                // need to modify more than one day
                int amountOfDays = Days.daysBetween(currEntry.getWorkDate(), lastDate).getDays();

                // Only the time-of-day and zone of these values matter:
                // LocalDate.toDateTime(instant) below takes the date from the LocalDate and the
                // time and zone from the instant.
                DateTime startOfCurrentDay = LocalDate.now().toDateTime(
                        new LocalTime(0, 0, 0), DateUtils.fromOffset(currEntry.getTimezone()));
                DateTime endOfCurrentDay = LocalDate.now().toDateTime(
                        new LocalTime(23, 59, 59), DateUtils.fromOffset(currEntry.getTimezone()));

                DateTime defaultZoneStartOfCurrentDay = LocalDate.now().toDateTime(
                        new LocalTime(0, 0, 0));
                DateTime defaultZoneEndOfCurrentDay = LocalDate.now().toDateTime(
                        new LocalTime(23, 59, 59));

                // update entry for work date
                Interval finishedInterval = currEntry.stopTimer(currEntry.getWorkDate().toDateTime(
                        endOfCurrentDay));
                // The start of today in the entry offset is converted to the default zone and
                // passed to DateUtils.withLocalDate with the finished interval's local stop date.
                DateTime correctStartTimeForNewEntry = DateUtils.withLocalDate(LocalDate.now()
                        .toDateTime(startOfCurrentDay.withZone(DateTimeZone.getDefault())),
                        finishedInterval.convertToLocal().getStopTime().toLocalDate());
                // A stop exactly at local 23:59:59 means the work date was filled to its end, so
                // the next entry must begin one day later.
                if (finishedInterval.convertToLocal().getStopTime().toLocalTime().equals(
                        new LocalTime(23, 59, 59))) {
                    correctStartTimeForNewEntry = correctStartTimeForNewEntry.plusDays(1);
                }
                if (correctAmount(maxMilliseconds, currEntry, checkAdjacentTimers)) {
                    String dateMessage = DateUtils.getDateInLocalFormat(currEntry.getWorkDate());
                    modifiedDates.add(DateUtils.getDateCaption(currEntry.getWorkDate(), dateMessage));
                }
                ServiceManager.getEntryService().saveEntry(currEntry, checkAdjacentTimers);

                // update entries for dates between
                for (int i = 1; i < amountOfDays; i++) {
                    // add entry for current date
                    LocalDate previousDate = dateForEntry.plusDays(i);
                    // The first following day begins at the computed start and later days at
                    // 00:00:00 in the default zone; all of them end at 23:59:59.
                    if (i == 1) {
                        currEntry = getEntryWithNewTime(currEntry, previousDate,
                                correctStartTimeForNewEntry, previousDate.toDateTime(defaultZoneEndOfCurrentDay));
                    } else {
                        currEntry = getEntryWithNewTime(currEntry, previousDate,
                                previousDate.toDateTime(defaultZoneStartOfCurrentDay),
                                previousDate.toDateTime(defaultZoneEndOfCurrentDay));
                    }
                    // Do not create entry from template for new entries
                    currEntry.setCreatedInTimesaver(false);

                    if (correctAmount(maxMilliseconds, currEntry, checkAdjacentTimers)) {
                        String dateMessage = DateUtils.getDateInLocalFormat(currEntry.getWorkDate());
                        modifiedDates.add(DateUtils.getDateCaption(currEntry.getWorkDate(), dateMessage));
                    }

                    ServiceManager.getEntryService().saveEntry(currEntry, checkAdjacentTimers);
                }

                // update entry for last date;
                LocalDate lastEntryDate = dateForEntry.plusDays(amountOfDays);
                // The final day runs up to lastTime on lastDate, in the default zone.
                DateTime endOfDay = lastEntryDate.toDateTime(lastTime).withDayOfMonth(
                    lastEntryDate.getDayOfMonth());
                // With a one-day gap the loop did not run, so the final day takes the computed
                // start instead of midnight.
                if (amountOfDays == 1) {
                    currEntry = getEntryWithNewTime(currEntry, lastEntryDate, correctStartTimeForNewEntry,
                            endOfDay);
                } else {
                    currEntry = getEntryWithNewTime(currEntry, lastEntryDate, lastEntryDate
                            .toDateTime(defaultZoneStartOfCurrentDay), endOfDay);
                }
                // Do not create entry from template for new entries
                currEntry.setCreatedInTimesaver(false);
                if (correctAmount(maxMilliseconds, currEntry, checkAdjacentTimers)) {
                    String dateMessage = DateUtils.getDateInLocalFormat(currEntry.getWorkDate());
                    modifiedDates.add(DateUtils.getDateCaption(currEntry.getWorkDate(), dateMessage));
                }
                ServiceManager.getEntryService().saveEntry(currEntry, checkAdjacentTimers);
            }
            return modifiedDates;
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught; callers see no dates in that case.
            LOG.warn(e.getMessage());
            return Collections.emptyList();
        }
    }

    public static List<String> stopTimerNow(String entryId, boolean checkAdjacentTimers) {
        // Same-day or overnight handling follows from stopTimerInPast, using the current local
        // date and time.
        return stopTimerInPast(entryId, LocalDate.now(), LocalTime.now(), checkAdjacentTimers);
    }

    /**
     * Splits the running entry at each midnight up to today and leaves a timer running on today's
     * entry. The context must be an AppCompatActivity, because the day-cap warning casts it;
     * folder is where the template is saved.
     */
    public static List<String> leaveTimerRunning(Context context, String entryId, String folder,
            boolean checkAdjacentTimers)
    {
        try {
            long maxMilliseconds = SettingsService.getDayMaxHours();

            List<String> modifiedDates = new ArrayList<String>();

            Entry currEntry = ServiceManager.getEntryService().getEntryById(entryId);
            // The template is looked up before any rewriting, while the entry still has its
            // original id and work date.
            EntryTemplate entryTemplate = null;
            if (currEntry.isCreatedInTimesaver()) {
                entryTemplate = ServiceManager.getEntryTemplateService().getTemplateForEntry(currEntry,
                        currEntry.getWorkDate());
            }
            LocalDate entryDate = currEntry.getWorkDate();
            // Kept because the in-between loop clears the flag on the shared Entry object; it is
            // put back before the final save.
            boolean createdInTimesaver = currEntry.isCreatedInTimesaver();
            // stop initial entry
            int amountOfDays = Days.daysBetween(currEntry.getWorkDate(), LocalDate.now()).getDays();

            DateTime currentTime = DateTime.now().withZone(DateUtils.fromOffset(currEntry.getTimezone()));

            DateTime startOfCurrentDay = LocalDate.now().toDateTime(
                    new LocalTime(0, 0, 0), DateUtils.fromOffset(currEntry.getTimezone()));
            // This is 23:59:59 on the entry's work date, not today. It closes the first day and
            // supplies the end time for in-between days.
            DateTime endOfCurrentDay = entryDate.toDateTime(
                    new LocalTime(23, 59, 59), DateUtils.fromOffset(currEntry.getTimezone()));
            // Still on the work date: stop at the current moment; otherwise close at the end of
            // the work date.
            if (currentTime.toLocalDate().isEqual(entryDate)) {
                currEntry.stopTimer(currentTime);
            } else {
                currEntry.stopTimer(endOfCurrentDay.withZone(DateTimeZone.getDefault()));
            }

            if (correctAmount(maxMilliseconds, currEntry, checkAdjacentTimers)) {
                String dateMessage = DateUtils.getDateInLocalFormat(currEntry.getWorkDate());
                modifiedDates.add(DateUtils.getDateCaption(currEntry.getWorkDate(), dateMessage));
            }

            ServiceManager.getEntryService().saveEntry(currEntry, checkAdjacentTimers);

            // add entries for dates after initial until today
            for (int i = 1; i < amountOfDays; i++) {
                LocalDate previousDate = entryDate.plusDays(i);
                // Full-day intervals for each in-between date, from 00:00:00 to 23:59:59 in the
                // entry's offset, moved onto previousDate.
                currEntry = getEntryWithNewTime(currEntry, previousDate,
                        previousDate.toDateTime(startOfCurrentDay),
                        previousDate.toDateTime(endOfCurrentDay));
                // Do not create entry from template for new entries
                currEntry.setCreatedInTimesaver(false);

                if (correctAmount(maxMilliseconds, currEntry, checkAdjacentTimers)) {
                    String dateMessage = DateUtils.getDateInLocalFormat(currEntry.getWorkDate());
                    modifiedDates.add(DateUtils.getDateCaption(currEntry.getWorkDate(), dateMessage));
                }

                ServiceManager.getEntryService().saveEntry(currEntry, checkAdjacentTimers);
            }

            // add entry for today
            LocalDate lastEntryDate = entryDate.plusDays(amountOfDays);
            // A non-null result means some entry's timer is running; its open interval's start
            // bounds today's entry.
            Entry oldTimerEntry = TimerService.getTimerService().getCurrentEntry();
            if (oldTimerEntry == null) {
                // old timer already stopped, so start the today timer without a finished interval
                currEntry = getEntryWithNewTime(currEntry, lastEntryDate, null, null);
                // currentTime is in the entry's offset; on the work date the timer restarts now,
                // otherwise at the start of today.
                if (currentTime.toLocalDate().isEqual(entryDate)) {
                    currEntry.startTimer(DateTime.now().withZone(
                    DateUtils.fromOffset(currEntry.getTimezone())));
                } else {
                    currEntry.startTimer(startOfCurrentDay.withZone(DateTimeZone.getDefault()));
                }
            } else {
                // Today's entry gets a closed interval from midnight to the start of the running
                // timer, so the two do not overlap.
                currEntry = getEntryWithNewTime(currEntry, lastEntryDate,
                        lastEntryDate.toDateTime(startOfCurrentDay),
                        lastEntryDate.toDateTime(oldTimerEntry.getOpenedInterval().getStartTime().toLocalTime()));

                if (correctAmount(maxMilliseconds, currEntry, checkAdjacentTimers)) {
                    String dateMessage = DateUtils.getDateInLocalFormat(currEntry.getWorkDate());
                    modifiedDates.add(DateUtils.getDateCaption(currEntry.getWorkDate(), dateMessage));
                }

                // old timer should be split into two days
                ServiceManager.getEntryService().refreshEntry(oldTimerEntry);
                oldTimerEntry.stopTimer(DateTime.now(DateUtils.fromOffset(currEntry.getTimezone())));
                TimerService.getTimerService().stopTimer();

                if (correctAmount(maxMilliseconds, oldTimerEntry, checkAdjacentTimers)) {
                    String dateMessage = DateUtils.getDateInLocalFormat(currEntry.getWorkDate());
                    modifiedDates.add(DateUtils.getDateCaption(currEntry.getWorkDate(), dateMessage));
                }

                ServiceManager.getEntryService().saveEntry(oldTimerEntry, checkAdjacentTimers);

                // start new timer;
                currEntry.startTimer(DateTime.now(DateUtils.fromOffset(currEntry.getTimezone())));
            }

            // Set after the in-between days cleared this flag, so only the still-running entry
            // keeps the original flag.
            currEntry.setCreatedInTimesaver(createdInTimesaver);
            // If the day cap blocks the start, a warning dialog is shown instead, and the entry is
            // still saved below.
            try {
                TimerService.getTimerService().startTimer(context, currEntry, checkAdjacentTimers);
            } catch (DayMaxReachedException e) {
                LDialogFragment dialog = new WarningDialog();
                dialog.setMessage(e.getMessage());
                // Allowing state loss lets the dialog be committed even after the activity has
                // saved its state.
                dialog.showAllowingStateLoss(((AppCompatActivity) context).getSupportFragmentManager(),
                    LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name());
                LOG.warn("Day max reached on overnight timer");
            }

            ServiceManager.getEntryService().saveEntry(currEntry, checkAdjacentTimers);
            // Only for an entry that came from a template: the template is linked to the running
            // entry's new id and saved into folder.
            if (createdInTimesaver && entryTemplate != null) {
                ServiceManager.getEntryTemplateService().setEntryTemplateStatus(entryTemplate,
                        currEntry.getId());
                ServiceManager.getEntryTemplateService().saveTemplate(entryTemplate, folder);
            }

            return modifiedDates;
        } catch (IllegalStateException e) {
            LOG.warn(e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Keeps an entry plus the rest of its day within the daily cap by rewriting its manual
     * adjustment. It returns true only when it changed the adjustment.
     */
    private static boolean correctAmount(long maxMilliseconds, Entry entry, boolean checkAdjacentTimers) {
        long entryTime = IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), checkAdjacentTimers);

        RoundingUtils.RoundingParams roundingParams = RoundingUtils.getRoundingParams(ServiceManager
                .getUserFieldsService().getEntryValidations(entry));
        // Interval time plus the existing manual adjustment, rounded with rules taken from the
        // entry's validations.
        long totalTime = RoundingUtils.roundTime(roundingParams, entryTime + entry.getManualAdjustment());
        long totalDayTime = ServiceManager.getEntryService().getDayAmountWithoutEntry(entry.getWorkDate(),
                entry.getId(), checkAdjacentTimers);
        // Room left in the day. Example: cap 10 gives 36000; other entries total 30000, so 6000 is
        // left. If totalTime is 7000 and roundIncrement is 900, then 6000 % 900 = 600 gives 5400,
        // and with entryTime 7000 the adjustment becomes -1600.
        long maxAllowedTime = maxMilliseconds * 3600 - totalDayTime;
        if (maxAllowedTime > 0) {
            if (maxAllowedTime < totalTime) {
                long correctedTime = maxAllowedTime;
                // decrease max accepted time by round modulo
                correctedTime -= maxAllowedTime % roundingParams.roundIncrement;
                entry.setManualAdjustment(correctedTime - entryTime);
                return true;
            }
        } else {
            // No room left: the adjustment cancels all interval time, so the entry's unrounded
            // total becomes zero.
            entry.setManualAdjustment(-entryTime);
            return true;
        }

        return false;
    }

    /**
     * Reuses and returns the same object: a random new id, zeroed adjustment, amount and autoRef,
     * null status, the new work date and the device's current offset. An interval is added only
     * when both ends are given; otherwise the interval list is empty.
     */
    private static Entry getEntryWithNewTime(Entry oldEntry, LocalDate newDate, DateTime newStart,
            DateTime newFinish) {
        oldEntry.setId(UUID.randomUUID().toString());
        oldEntry.setManualAdjustment(0);
        oldEntry.setAmount(0);
        oldEntry.setStatus(null);
        oldEntry.setAutoRef(0);
        oldEntry.setWorkDate(newDate);
        oldEntry.updateTimezone(DateUtils.getCurrentTimezoneOffset());
        List<Interval> newIntervals = new ArrayList<Interval>();
        if (newStart != null && newFinish != null) {
            // With seconds disabled, both ends are passed through
            // RoundingUtils.roundSecondsForDateTime.
            boolean withoutSeconds = SettingsService.intervalWithoutSeconds();
            if (withoutSeconds) {
                newStart = RoundingUtils.roundSecondsForDateTime(newStart);
                newFinish = RoundingUtils.roundSecondsForDateTime(newFinish);
            }
            Interval newInterval = new Interval(newStart, newFinish);
            newIntervals.add(newInterval);
        }
        oldEntry.setIntervals(newIntervals);
        return oldEntry;
    }
}
