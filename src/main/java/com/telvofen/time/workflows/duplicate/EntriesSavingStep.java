/*
 * Saves the list of entries found under the bundle key "value", passing each one to the entry
 * service with the server's single-interval setting. It then emits a success bundle with action
 * "next" to every registered callback. If the list is missing, it logs an error and emits an error
 * bundle instead. Only callbacks added through addResultCallback before execute runs receive the
 * result.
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
import com.telvofen.time.service.IEntryService;

import java.util.ArrayList;
import java.util.List;

public class EntriesSavingStep implements IWorkflowStep {
    private final ServerCapabilitiesProvider serverCapabilitiesProvider;
    private final IEntryService entryService;
    private final IBundleBuilder bundleBuilder;
    private final ILog log;
	/**
	 * Receives every bundle that execute emits, on success and on error alike.
	 */
	private List<IBundleResultCallback> resultCallbacks = new ArrayList<IBundleResultCallback>();

	public EntriesSavingStep(ServerCapabilitiesProvider serverCapabilitiesProvider, IEntryService entryService,
							 IBundleBuilder bundleBuilder, ILog log) {
		this.serverCapabilitiesProvider = serverCapabilitiesProvider;
		this.entryService = entryService;
		this.bundleBuilder = bundleBuilder;
		this.log = log;
	}

	@Override
	public void execute(IResultBundle bundle) {
		IBundleReader bundleReader = new BundleReader(bundle);
        if (bundleReader.hasList("value")) {
            // Read once per execute, so every entry in this batch is saved with the same setting.
            boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
			List<Entry> entries = bundleReader.getList("value");
            for (Entry entry: entries) {
                entryService.saveEntry(entry, singleInterval);
            }
			// The result is built from the incoming bundle, and its value becomes the saved count:
			// three entries give 3. An empty list saves nothing but still emits success with 0.
			bundleBuilder.basedOn(bundle).withSuccess()
					.withAction("next").withValue(entries.size())
					.emit(resultCallbacks);
        } else {
			String errorMessage = "Unexpected error: invalid request in " + EntriesSavingStep.class.getName();
			log.error(errorMessage);
            // Not built from the incoming bundle, so the error carries only the message.
            bundleBuilder.withError().withValue(errorMessage).emit(resultCallbacks);

        }
	}

	@Override
	public void addResultCallback(IBundleResultCallback callback) {
		resultCallbacks.add(callback);
	}
}
