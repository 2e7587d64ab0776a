/*
 * Reads the dates that DayMaxValidationStep stores under CORRECTED_DATES and turns them into a
 * translated notice, which is appended to the text under "value". The wording depends on the
 * number of dates, on the server's single-interval mode and on the configured day maximum in
 * hours. Every call emits success with the "next" action, so a missing or empty date list never
 * stops the workflow.
 */
package com.telvofen.time.workflows.duplicate;

import android.text.TextUtils;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.ResultBundle.BundleReader;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleReader;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds to the message in the value a line naming the dates whose entries were cut to the day
 * maximum, worded for one date or several; with no cut dates the message passes unchanged.
 */
public class AppendDayMaxMessageStep implements IWorkflowStep {
    private final ServerCapabilitiesProvider serverCapabilitiesProvider;
    private final IBundleBuilder bundleBuilder;
    private final ILog log;
    /**
     * These receive each result; a callback added after execute has emitted gets nothing from that
     * run.
     */
    private final List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    public AppendDayMaxMessageStep(ServerCapabilitiesProvider serverCapabilitiesProvider, IBundleBuilder bundleBuilder, ILog log) {
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
        this.bundleBuilder = bundleBuilder;
        this.log = log;
    }

    @Override
    public void execute(IResultBundle bundle) {
        String message = bundle.getString("value");
        IBundleReader bundleReader = new BundleReader(bundle);
        // The key may be absent or may hold an empty list. In either case the message is left as
        // it came.
        if (bundleReader.hasList(DayMaxValidationStep.CORRECTED_DATES) && !bundleReader.getList(DayMaxValidationStep.CORRECTED_DATES).isEmpty()) {
            List<?> dates = bundleReader.getList(DayMaxValidationStep.CORRECTED_DATES);
            boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            // Exactly one date picks the singular translation, and two or more pick the plural.
            // For example, two cut dates come out as "first, second" in a single sentence.
            String dayMaxMessage = dates.size() == 1
                    ? TranslationService.getTranslationOvernightTimerDayMaxEntry(singleInterval, SettingsService.getDayMaxHours(), TextUtils.join(", ", dates))
                    : TranslationService.getTranslationOvernightTimerDayMaxEntries(singleInterval, SettingsService.getDayMaxHours(), TextUtils.join(", ", dates));
            // A null message becomes the notice alone; otherwise the notice goes on a new line
            // below the existing text.
            message = message == null ? dayMaxMessage : message + "\n" + dayMaxMessage;
        }
        bundleBuilder.basedOn(bundle).withSuccess().withAction("next").withValue(message)
                .emit(resultCallbacks);
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
