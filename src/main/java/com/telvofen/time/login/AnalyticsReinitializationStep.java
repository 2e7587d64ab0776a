package com.telvofen.time.login;

import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Class AnalyticsReinitializationStep is a login workflow step that passes the bundle on to its result callbacks.
 */
public class AnalyticsReinitializationStep implements IWorkflowStep {
	private List<IBundleResultCallback> resultCallbacks = new ArrayList<IBundleResultCallback>();		


	@Override
	public void execute(IResultBundle bundle) {
		// Callbacks run in the order they were added, each getting the same bundle instance; with
		// none registered the step does nothing.
		for (IBundleResultCallback callback : resultCallbacks) {
			callback.trigger(bundle);
		}
	}

	@Override
	public void addResultCallback(IBundleResultCallback callback) {
		// Duplicates are not filtered, so adding a callback twice triggers it twice.
		resultCallbacks.add(callback);	
	}
}
