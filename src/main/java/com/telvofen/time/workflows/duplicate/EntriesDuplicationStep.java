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
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.IEntryService;
import com.telvofen.time.service.IEntryTemplateService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Makes a new entry on the chosen date for each selected entry, for the signed-in timekeeper and
 * operator, copying its time (shifted to the new date) and its client, matter, narrative and user
 * fields the way a template is applied. The copies are passed on as the value; nothing is saved.
 */
public class EntriesDuplicationStep implements IWorkflowStep {
    private final PreferencesManager preferencesManager;
    private final ServerCapabilitiesProvider serverCapabilitiesProvider;
    private final IEntryService entryService;
    private final IEntryTemplateService entryTemplateService;
    private final IBundleBuilder bundleBuilder;
    private final ILog log;
    private final List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    public EntriesDuplicationStep(PreferencesManager preferencesManager, ServerCapabilitiesProvider serverCapabilitiesProvider,
                                  IEntryService entryService, IEntryTemplateService entryTemplateService,
                                  IBundleBuilder bundleBuilder, ILog log) {
        this.preferencesManager = preferencesManager;
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
        this.entryService = entryService;
        this.entryTemplateService = entryTemplateService;
        this.bundleBuilder = bundleBuilder;
        this.log = log;
    }

    @Override
    public void execute(IResultBundle bundle) {
        IBundleReader bundleReader = new BundleReader(bundle);
        Object date = bundle.get(DaysLimitsCalculationStep.SELECTED_DATE);
        // A missing date or a date of another type fails the step, as a missing list does.
        if (bundleReader.hasList("value") && date instanceof LocalDate) {
            boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            List<Entry> entries = bundleReader.getList("value");
            // There is one copy per selected entry, in the same order; an empty selection gives an
            // empty list.
            ArrayList<Entry> duplicates = new ArrayList<>();
            for (Entry entry : entries) {
                // The copy belongs to the signed-in timekeeper and operator, not to the source
                // entry's owner.
                Entry duplicate = entryService.getNewEntry((LocalDate) date, preferencesManager.getTimekeeperId(),
                        preferencesManager.getOperatorId(), false);
                // time first: the validations fill works out the amount from it
                entryTemplateService.fillEntryTimeFromEntryTemplate(duplicate, entry, false, singleInterval);
                entryTemplateService.fillEntryValidationsFromEntryTemplate(duplicate, entry, null, null, false, singleInterval);
                // the fill marks the copy as made by a timer; a duplicate is not
                duplicate.setCreatedInTimesaver(false);
                duplicates.add(duplicate);
            }
            // Later steps reading the value see the copies, not the selected entries.
            bundleBuilder.basedOn(bundle).withSuccess().withAction("next").withValue(duplicates)
                    .emit(resultCallbacks);
        } else {
            String errorMessage = "Unexpected error: invalid request in " + EntriesDuplicationStep.class.getName();
            log.error(errorMessage);
            bundleBuilder.withError().withValue(errorMessage).emit(resultCallbacks);
        }
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
