/*
 * Static helpers around time entries, mostly for the daily hour limit. Each limit check reads the
 * day-max hours from SettingsService and asks the entry service how many seconds the work date
 * already holds. That total leaves out the entry itself when one is given, or is today's total
 * when none is. The check then compares the remainder with the new time. Depending on the caller,
 * the outcome is an adjustment to add, a WarningDialog shown through the activity's fragment
 * manager, or a DayMaxReachedException. The other helpers compare two entries field by field,
 * measure narrative growth, pick interval stamps and test work dates against now or the
 * mobile-entry window.
 */
package com.telvofen.time.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telvofen.time.core.exception.DayMaxReachedException;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.EqualsUtil;
import com.telvofen.time.core.utils.IdUtils;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Misc. utilities for working with <code>Entry</code>s.
 *
 */
public final class EntryUtils {

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private EntryUtils() {
        throw new AssertionError("No " + EntryUtils.class.getName() + " instances for you.");
    }

    /**
     * Validates entry amount which is ready to be saved by {@link ServiceManager#getEntryService().save}
     *
     * @param ctx    Context to launch warning dialog if it's needed
     * @param entry  Entry which is about to save
     * @param params Rounding params
     * @return amount in seconds to be added to entry manual adjustment if there's a need to cut it
     */
    public static Long validateEntryAmountAndGetManualAdjustment(Context ctx, Entry entry,
                                                                 RoundingUtils.RoundingParams params, boolean isOvernightTimer) {
        long amount = entry.getAmount();
        long total = IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), isOvernightTimer);
        // The interval total is passed into the manualAdjustment parameter of the full overload,
        // so the returned delta is measured against that total. The warning dialog is always
        // enabled here.
        return validateEntryAmountAndGetManualAdjustment(ctx, entry, amount, total, params, true, isOvernightTimer);
    }

    /**
     * Validates entry amount which is ready to be saved by {@link ServiceManager#getEntryService().save}
     *
     * @param ctx         Context to launch warning dialog if it's needed
     * @param entry       Entry which is about to save
     * @param params      Rounding params
     * @param showWarning Whether to show warning dialog. Note, that warning dialog created with
     *                    <code>allowStateLoss</code>
     * @return amount in seconds to be added to entry manual adjustment if there's a need to cut it
     */
    public static Long validateEntryAmountAndGetManualAdjustment(Context ctx, Entry entry,
                                                                 RoundingUtils.RoundingParams params,
                                                                 boolean showWarning, boolean isOvernightTimer) {
        long amount = entry.getAmount();
        long total = IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), isOvernightTimer);
        return validateEntryAmountAndGetManualAdjustment(ctx, entry, amount, total, params, showWarning, isOvernightTimer);
    }

    public static Long validateEntryAmountAndGetManualAdjustment(Context ctx, long amount, long manualAdjustment,
                                                                 RoundingUtils.RoundingParams params, boolean isOvernightTimer) {
        // With no entry, the full overload measures against everything already logged today rather
        // than against a specific work date.
        return validateEntryAmountAndGetManualAdjustment(ctx, null, amount, manualAdjustment, params,
                true, isOvernightTimer);
    }

    /**
     * Returns null when the amount fits into what is left of the day. Otherwise it returns the
     * delta that cuts the time to the remaining seconds, rounded down to the rounding increment.
     * When nothing is left, the delta cancels the given manualAdjustment entirely.
     */
    public static Long validateEntryAmountAndGetManualAdjustment(Context ctx, Entry entry,
                                                                 long amount, long manualAdjustment,
                                                                 RoundingUtils.RoundingParams params,
                                                                 boolean showWarning, boolean isOvernightTimer) {
        // day max constraint
        int dayMax = SettingsService.getDayMaxHours();
        LocalDate date;
        long daymaxCorrection;
        if (entry != null) {
            date = entry.getWorkDate();
            // The entry's own stored time is excluded, so editing an entry does not count its old
            // value against the limit.
            daymaxCorrection = ServiceManager.getEntryService().getDayAmountWithoutEntry(date, entry.getId(),
                    isOvernightTimer);
        } else {
            date = LocalDate.now();
            daymaxCorrection = ServiceManager.getEntryService().getDayAmount(date, isOvernightTimer);
        }
        // Seconds still allowed on the date. For example, an 8 hour limit gives 28800, and 27000
        // already logged leaves 1800.
        long leftDayTime = SettingsService.getDayMaxHours() * 3600 - daymaxCorrection;
        Long manualAdjustmentToBeAdded = null;
        if (leftDayTime > 0) {
            if (leftDayTime < amount) {
                // Rounds the remaining time down to a multiple of the increment before taking the
                // difference. With 1900 left, an increment of 360 and a manualAdjustment of 2400,
                // 1900 % 360 is 100, so the result is 1800 - 2400 = -600.
                manualAdjustmentToBeAdded = leftDayTime - leftDayTime % params.roundIncrement - manualAdjustment;
            }
        } else {
            // Nothing is left, or the day is already over the limit, so the delta brings the
            // manualAdjustment back to zero.
            manualAdjustmentToBeAdded = -manualAdjustment;
        }

        if (manualAdjustmentToBeAdded != null && showWarning) {
            //show warning
            FragmentManager fm = ((AppCompatActivity) ctx).getSupportFragmentManager();
            LDialogFragment dlg = new WarningDialog();
            String message = TranslationService.getTranslationOvernightTimerDayMaxEntry(isOvernightTimer,
                    dayMax,
                    DateUtils.getDateInLocalFormat(date));
            dlg.setMessage(message);
            dlg.showAllowingStateLoss(fm, LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name());
            // Runs the pending show transaction right away, so the dialog is attached before the
            // method returns.
            fm.executePendingTransactions();
        }
        return manualAdjustmentToBeAdded;
    }

    /**
     * Shows any message in the same warning dialog, under the same tag, as the adjustment check.
     * The context must be an AppCompatActivity.
     */
    public static void showDayMaxMessage(Context context, String message) {
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        LDialogFragment dlg = new WarningDialog();
        dlg.setMessage(message);
        dlg.showAllowingStateLoss(fm, LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name());
        fm.executePendingTransactions();
    }

    /**
     * Validate entry amount and throws exception .
     *
     * @throws DayMaxReachedException exception in case the day max was reached
     */
    public static void validateEntryAmount(Entry entry, boolean isOvernightTimer)
            throws DayMaxReachedException {
        int dayMax = SettingsService.getDayMaxHours();
        LocalDate workDate = entry.getWorkDate();
        long daymaxCorrection = ServiceManager.getEntryService().getDayAmountWithoutEntry(workDate, entry.getId(),
                isOvernightTimer);
        long leftDayTime = dayMax * 3600 - daymaxCorrection;
        // Unlike the timer checks below, this passes when the remaining time equals the amount
        // exactly, and it never shows a dialog.
        if (leftDayTime < entry.getAmount()) {
            throwDaymaxException(dayMax, workDate, false, null);
        }
    }

    public static void validateEntryAmount(Context ctx, Entry entry, boolean showWarning, boolean isOvernightTimer)
            throws DayMaxReachedException {
        // Passes the entry's stored amount as the time to check, so the less-or-equal rule of the
        // timer check applies.
        validateEntryAmountOnTimerStart(ctx, entry, entry.getAmount(), showWarning, isOvernightTimer);
    }

    public static void validateEntryAmountOnTimerStart(Context ctx, Entry entry, long timeStopped, boolean isOvernight)
            throws DayMaxReachedException {
        // Always shows the warning on failure, so ctx must be a FragmentActivity here.
        validateEntryAmountOnTimerStart(ctx, entry, timeStopped, true, isOvernight);
    }

    //if entry is null the check is done against today's amount
    private static void validateEntryAmountOnTimerStart(Context ctx, Entry entry, long timeStopped,
                                                        boolean showWarning, boolean isOvernight) throws DayMaxReachedException {
        // day max constraint
        int dayMax = SettingsService.getDayMaxHours();
        LocalDate date;
        long daymaxCorrection;
        if (entry != null) {
            date = entry.getWorkDate();
            daymaxCorrection = ServiceManager.getEntryService().getDayAmountWithoutEntry(date, entry.getId(),
                    isOvernight);
        } else {
            date = LocalDate.now();
            daymaxCorrection = ServiceManager.getEntryService().getDayAmount(date, isOvernight);
        }
        long leftDayTime = dayMax * 3600 - daymaxCorrection;
        // Equal counts as reached. With 1800 seconds left, a timeStopped of 1800 already throws.
        if (leftDayTime <= timeStopped) {
            // ctx is cast only when a warning is wanted, so callers passing showWarning false may
            // give any context, even null.
            throwDaymaxException(dayMax, date, showWarning, showWarning ? (FragmentActivity) ctx : null);
        }
    }

    /**
     * Checks that the intervals fit into a day and into today's remaining day max time
     *
     * @throws DayMaxReachedException
     */
    public static void validateGenericEntryIntervals(List<Interval> intervals, boolean isOvernight)
            throws DayMaxReachedException {
        // Sums the intervals themselves, not an entry amount. The sum is tested against a whole
        // day and against today's remaining allowance.
        long manualAdjToBeAdded = IntervalsUtils.getTotalTimeForEntryIntervals(intervals, isOvernight);
        // 86400 is 24 × 3600, the seconds in one day. The second test uses less-or-equal like the
        // timer check, so filling the limit exactly is already rejected.
        if ((manualAdjToBeAdded > 86400)
                || (SettingsService.getDayMaxHours() * 3600 -
                ServiceManager.getEntryService().getDayAmount(LocalDate.now(), isOvernight) <= manualAdjToBeAdded)) {
            throw new DayMaxReachedException();
        }
    }

    public static boolean isEntryContainsTemporaryValidations(GenericEntry entry) {
        // A client or matter counts as temporary when it is flagged so or its identifier is a
        // temporary validation number. A null client or matter never counts.
        boolean clientTemp = entry.getClient() != null && (entry.getClient().isTemp() || IdUtils.isValidationTempNumber(
                entry.getClient().getIdentifier()));
        boolean matterTemp = entry.getMatter() != null && (entry.getMatter().isTemp() || IdUtils.isValidationTempNumber(
                entry.getMatter().getIdentifier()));
        return clientTemp || matterTemp;
    }

    public static boolean isEntryNew(GenericEntry entry) {
        return entry.isSynchronized() && entry.getAutoRef() == -1;
    }

    public static boolean isMemoValidEnough(GenericEntry entry) {
        // True only for an entry with no client, no matter and zero amount. The narrative is not
        // looked at.
        return entry.getClient() == null && entry.getMatter() == null && entry.getAmount() == 0L;
    }

    public static String getLastStartStamp(Entry entry, boolean isOvernight) {
        // The interval string is read as 12-character records whose first 6 characters are a start
        // stamp. For a length of 24, the loop reads the stamps at 0 and 12.
        String startStamps = entry.getIntervalsString(isOvernight).toString();
        int len = startStamps.length();

        // Stamps are compared as strings, so the largest in lexical order wins. An empty result
        // comes back only when the one stamp read is skipped by the rule below.
        String result = "";
        int start = 0;
        do {
            // The body runs once before the loop condition is checked, so the string must hold at
            // least six characters or substring throws.
            String startStamp = startStamps.substring(start, start + 6);
            if (result.compareTo(startStamp) < 0) {
                if (start > 0 || startStamp.charAt(0) < '8') { // a first stamp starting with '8' or higher is skipped
                    result = startStamp;
                }
            }
            start = start + 12;
        } while (start < len && len >= start + 6);
        return result;
    }

    /**
     * Adds one per differing field over work date, amount, client, matter, user fields 1 to 20 and
     * narrative, so the result ranges from 0 to 25.
     */
    public static int getNumberOfFieldsChanged(Entry entry1, Entry entry2) {
        // Get changed of control fields. Get count of changed fields
        int countFieldsChange = 0;

        if (!entry1.getWorkDate().isEqual(entry2.getWorkDate())) {
            countFieldsChange++;
        }

        if (entry1.getAmount() != entry2.getAmount()) {
            countFieldsChange++;
        }

        if (!EqualsUtil.areEqual(entry1.getClient(), entry2.getClient())) {
            countFieldsChange++;
        }

        if (!EqualsUtil.areEqual(entry1.getMatter(), entry2.getMatter())) {
            countFieldsChange++;
        }

        for (int i = 1; i <= 20; i++) {
            Object obj1 = entry1.getUserFieldValue(i);
            Object obj2 = entry2.getUserFieldValue(i);

            String obj1S = String.valueOf(obj1);
            String obj2S = String.valueOf(obj2);

            // String.valueOf turns null into the text "null", so null is mapped to an empty string
            // instead. As a result, a null value and an empty one do not count as a change.
            obj1S = obj1 == null ? "" : obj1S;
            obj2S = obj2 == null ? "" : obj2S;

            if (!obj1S.equals(obj2S)) {
                countFieldsChange++;
            }
        }

        if (!EqualsUtil.areEqual(entry1.getNarrative(), entry2.getNarrative())) {
            countFieldsChange++;
        }

        return countFieldsChange;
    }

    public static int getNumberOfCharactersChanged(String narrativeBeforeEditing, String currentNarrative) {
        //get count of changed characters in narrative
        int narrativeLength1 = 0;
        int narrativeLength2 = 0;

        if (narrativeBeforeEditing != null) {
            // Each <br> tag, in any letter case, counts as a single newline character.
            narrativeBeforeEditing = narrativeBeforeEditing.replaceAll("(?i)<br>", "\n");
            narrativeLength1 = narrativeBeforeEditing.length();
        }

        if (currentNarrative != null) {
            currentNarrative = currentNarrative.replaceAll("(?i)<br>", "\n");
            narrativeLength2 = currentNarrative.length();
        }

        // Only the change in length is measured, so replacing text with text of equal length gives
        // 0.
        int diff = narrativeLength2 - narrativeLength1;
        // Rounds to the nearest ten, with halves going up. A growth of 15 gives 1.5, which rounds
        // to 2, so 20. A shrink of 15 gives -1.5, which rounds to -1, so -10.
        return (int) (Math.round(diff / 10.0) * 10);
    }

    public static long getTheOldestTime(List<Entry> data) {
        // Starts from the current time, so an empty list returns now and work dates later than now
        // never win.
        long theOldestTimeForGroup = DateTime.now().getMillis();
        for (Entry entry : data) {
            // LocalDate.toDate gives midnight of the work date in the default time zone.
            long workDateTime = entry.getWorkDate().toDate().getTime();
            if (workDateTime < theOldestTimeForGroup) {
                theOldestTimeForGroup = workDateTime;
            }
        }
        return theOldestTimeForGroup;
    }

    /**
     * Checks whether given entry has a <code>workDate</code> older than the configured number of mobile entry days
     */
    public static boolean isEntryOutOfMobileDays(Entry entry) {
        long entryMillis = entry.getWorkDate().toDate().getTime();
        // Both sides are midnights, so an entry exactly on the oldest allowed day is still inside.
        // With 30 days configured, a work date 31 days back is out.
        long reqMinimumDayMillis = LocalDate.now().minusDays(SettingsService.getMobileTimEntryDays()).toDate().getTime();
        return entryMillis < reqMinimumDayMillis;
    }

    /**
     * Creates DaymaxException cause of passed date and dayMax. And shows warning dialog if showWarning is true
     *
     * @throws DayMaxReachedException
     */
    private static void throwDaymaxException(int dayMax, LocalDate date, boolean showWarning, FragmentActivity ctx)
            throws DayMaxReachedException {
        // Always throws. When showWarning is true the dialog is shown first with the same message,
        // so ctx must then be non-null.
        String daymaxMsg = TranslationService.getTranslation(Translations.OVER_LIMIT_DAYMAX_TIME_TIMERS, dayMax,
                DateUtils.getDateInLocalFormat(date));
        if (showWarning) {
            LDialogFragment dialog = new WarningDialog();
            dialog.setMessage(daymaxMsg);
            dialog.showAllowingStateLoss(ctx.getSupportFragmentManager(), LDialogFragment.TAG.DAY_MAX_DIALOG.name());
        }
        throw new DayMaxReachedException(daymaxMsg);
    }
}
