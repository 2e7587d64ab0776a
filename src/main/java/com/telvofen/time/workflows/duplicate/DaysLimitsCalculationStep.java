/*
 * Reads the selected entries under "value" and adds three keys that DateSelectionStep later reads.
 * The past limit comes straight from settings, and the date offered first comes from the date
 * provider. The future limit starts at the general setting and can only shrink as each entry's
 * billable type is applied through EntryFutureLimitProvider. A bundle without a "value" list
 * yields an error result instead.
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
import com.telvofen.time.core.settings.EntryFutureLimitProvider;
import com.telvofen.time.core.settings.ITimeSettings;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.IDateProvider;
import com.telvofen.time.service.IEntryService;

import java.util.ArrayList;
import java.util.List;

/**
 * First duplication step: works out how many days back and ahead of today the target date may lie
 * for the selected entries, and passes the selection on with both limits and today as the date
 * offered first. The future limit is the tightest one among the entries, so a billable entry held
 * to a shorter limit holds the whole selection to it.
 */
public class DaysLimitsCalculationStep implements IWorkflowStep {
    /**
     * These keys are shared with the other duplication steps in this package, so every step reads
     * and writes the same names.
     */
    static final String PAST_DAYS_LIMIT = "past-days-limit";
    static final String FUTURE_DAYS_LIMIT = "future-days-limit";
    static final String SELECTED_DATE = "selected-date";

    private final ITimeSettings settings;
    private final IEntryService entryService;
    private final IDateProvider dateProvider;
    private final IBundleBuilder bundleBuilder;
    private final ILog log;
    private final List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    public DaysLimitsCalculationStep(ITimeSettings settings, IEntryService entryService, IDateProvider dateProvider,
                                     IBundleBuilder bundleBuilder, ILog log) {
        this.settings = settings;
        this.entryService = entryService;
        this.dateProvider = dateProvider;
        this.bundleBuilder = bundleBuilder;
        this.log = log;
    }

    @Override
    public void execute(IResultBundle bundle) {
        IBundleReader bundleReader = new BundleReader(bundle);
        if (bundleReader.hasList("value")) {
            List<Entry> entries = bundleReader.getList("value");
            // This is the starting point of the minimum, so an empty selection keeps the general
            // limit.
            int futureLimit = settings.entryFutureLimit();
            for (Entry entry : entries) {
                // A new provider is built for each entry, from the billable type the entry service
                // gives for it under the current override setting.
                EntryFutureLimitProvider provider = new EntryFutureLimitProvider(settings,
                        entryService.getBillableTypeForEntry(entry, SettingsService.isAllowUnrestrictedBillableOverrides()));
                // For example, a general limit of 30 and entries whose providers give 30 and 7 end
                // at 7.
                futureLimit = Math.min(futureLimit, provider.getLimit());
            }
            // Only the future limit depends on the selection; the past limit is passed on as
            // configured.
            bundleBuilder.basedOn(bundle).withSuccess().withAction("next")
                    .with(PAST_DAYS_LIMIT, settings.entryPastLimit())
                    .with(FUTURE_DAYS_LIMIT, futureLimit)
                    .with(SELECTED_DATE, dateProvider.getDate())
                    .emit(resultCallbacks);
        } else {
            String errorMessage = "Unexpected error: invalid request in " + DaysLimitsCalculationStep.class.getName();
            log.error(errorMessage);
            bundleBuilder.withError().withValue(errorMessage).emit(resultCallbacks);
        }
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
