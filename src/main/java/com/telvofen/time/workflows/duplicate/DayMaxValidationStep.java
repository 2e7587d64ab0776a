/*
 * Walks the duplicated entries in list order and keeps a running total per work date. Each total
 * starts from the amount already stored for that day and grows by each duplicate's final amount.
 * Every entry is rounded and then compared with the room left under the day maximum. Only entries
 * that do not fit get a manual adjustment and a new amount. The dates of adjusted entries are
 * collected once each, in first-cut order, and passed on beside the value list.
 */
package com.telvofen.time.workflows.duplicate;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.ResultBundle.BundleReader;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleReader;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.ITimeSettings;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.service.IEntryService;
import com.telvofen.time.service.IRoundingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Holds each duplicate within the day maximum of its work date, counting what the day already has
 * and the duplicates before it. A duplicate that does not fit is cut, through its manual
 * adjustment, to the time left (rounded down to its rounding increment), or to nothing when the day
 * is full, as a saved entry is. The dates of cut entries are passed on under "corrected-dates".
 */
public class DayMaxValidationStep implements IWorkflowStep {
    /**
     * AppendDayMaxMessageStep reads this key. On success it holds a list of date captions, which
     * may be empty but is never missing.
     */
    static final String CORRECTED_DATES = "corrected-dates";

    private final ServerCapabilitiesProvider serverCapabilitiesProvider;
    private final IRoundingService roundingService;
    private final IEntryService entryService;
    private final ITimeSettings settings;
    private final IBundleBuilder bundleBuilder;
    private final ILog log;
    private final List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    public DayMaxValidationStep(ServerCapabilitiesProvider serverCapabilitiesProvider, IRoundingService roundingService,
                                IEntryService entryService, ITimeSettings settings, IBundleBuilder bundleBuilder, ILog log) {
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
        this.roundingService = roundingService;
        this.entryService = entryService;
        this.settings = settings;
        this.bundleBuilder = bundleBuilder;
        this.log = log;
    }

    @Override
    public void execute(IResultBundle bundle) {
        IBundleReader bundleReader = new BundleReader(bundle);
        if (bundleReader.hasList("value")) {
            boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            List<Entry> entries = bundleReader.getList("value");
            // day amounts in seconds, counting the duplicates already checked
            Map<LocalDate, Long> dayAmounts = new HashMap<>();
            // The linked set keeps one caption per date, in the order of each date's first cut.
            LinkedHashSet<String> correctedDates = new LinkedHashSet<>();
            // This is the day maximum in seconds; for example, 8 hours gives 28800. The long
            // factor keeps the product out of int arithmetic.
            long dayMax = settings.dayMaxHours() * 3600L;
            for (Entry entry : entries) {
                LocalDate date = entry.getWorkDate();
                // The entry service is asked only for a date's first entry. Later entries on the
                // same date use the running total, so duplicates count against each other.
                Long dayAmount = dayAmounts.get(date);
                if (dayAmount == null) {
                    dayAmount = entryService.getDayAmount(date, singleInterval);
                }
                // Rounding comes first so that the interval total and the amount compared below
                // are the rounded ones.
                roundingService.round(entry, singleInterval);
                long intervalsTotal = roundingService.getTotalTimeForEntryIntervals(entry, singleInterval);
                long leftDayTime = dayMax - dayAmount;
                Long manualAdjustment = null;
                // When the day is already full, the adjustment cancels the interval time exactly,
                // leaving an amount of 0.
                if (leftDayTime <= 0) {
                    manualAdjustment = -intervalsTotal;
                } else if (leftDayTime < entry.getAmount()) {
                    manualAdjustment = leftDayTime - leftDayTime % Math.max(roundingService.getRoundingIncrement(entry), 1) - intervalsTotal;
                }
                if (manualAdjustment != null) {
                    entry.setManualAdjustment(manualAdjustment);
                    // The amount is rebuilt as intervals plus adjustment, so it equals the cut
                    // target, 0 or the rounded-down room.
                    entry.setAmount(intervalsTotal + manualAdjustment);
                    correctedDates.add(DateUtils.getDateCaption(date, DateUtils.getDateInLocalFormat(date)));
                }
                // The running total grows by the final amount, cut or not. A day cut to full
                // therefore gives every later duplicate on that date an adjustment to 0.
                dayAmounts.put(date, dayAmount + entry.getAmount());
            }
            // The entries were changed through their setters, so the value list passed on already
            // carries the cuts. The captions go out as a fresh list.
            bundleBuilder.basedOn(bundle).withSuccess().withAction("next")
                    .with(CORRECTED_DATES, new ArrayList<>(correctedDates))
                    .emit(resultCallbacks);
        } else {
            String errorMessage = "Unexpected error: invalid request in " + DayMaxValidationStep.class.getName();
            log.error(errorMessage);
            bundleBuilder.withError().withValue(errorMessage).emit(resultCallbacks);
        }
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
