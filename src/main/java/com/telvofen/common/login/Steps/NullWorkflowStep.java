/*
 * Passes each bundle unchanged to every registered callback, in the order they were added, doing
 * no work of its own; with no callbacks, execute does nothing.
 */
package com.telvofen.common.login.Steps;

import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

import java.util.ArrayList;
import java.util.List;

public class NullWorkflowStep implements IWorkflowStep {

    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    public void execute(IResultBundle parameters) {
        for(IBundleResultCallback callback : resultCallbacks) {
            callback.trigger(parameters);
        }
    }

    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
