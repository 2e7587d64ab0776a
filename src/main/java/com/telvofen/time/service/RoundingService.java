package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.RoundingUtils;

/**
 * Service class for rounding intervals in entries
 */
public class RoundingService implements IRoundingService {

    /**
     * Calculates the rounding increment of an Entry instance
     */
    @Override
    public long getRoundingIncrement(GenericEntry entry) {
        // The increment comes from the rounding params of the entry's current validations, so a
        // change in validations can change the increment.
        return RoundingUtils.getRoundingParams(ServiceManager.getUserFieldsService().getEntryValidations(entry)).roundIncrement;
    }

    /**
     * Calculates actual total time for entry intervals.
     */
    @Override
    public long getTotalTimeForEntryIntervals(GenericEntry entry, boolean offlineData) {
        // Raw interval total before rounding; the manual adjustment is not added here.
        return IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), offlineData);
    }

    /**
     * Rounds the entry's total time (intervals plus manual adjustment) and sets it as the entry amount.
     */
    @Override
    public void round(GenericEntry entry, boolean isOfflineData) {
        // Manual adjustment is added before rounding, so an adjustment of 0 rounds only the
        // interval total; the amount is overwritten each call.
        entry.setAmount(RoundingUtils.roundTime(ServiceManager.getUserFieldsService().getEntryValidations(entry),
                entry.getManualAdjustment() + IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), isOfflineData)));
    }
}
