/*
 * Base class for steps that run a wrapped step only when a subclass-defined check on the incoming
 * bundle passes. Results of the wrapped step always flow on to this step's callbacks through a
 * forwarder set up in the constructor.
 */
package com.telvofen.common.login.Steps;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

import java.util.ArrayList;
import java.util.List;

public abstract class BundleFilterStep implements IWorkflowStep {
    private final IWorkflowStep step;
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    private final ILog log;

    public BundleFilterStep(IWorkflowStep step, ILog log) {
        this.step = step;
        this.log = log;

        this.step.addResultCallback(new IBundleResultCallback() {
            @Override
            public void trigger(IResultBundle data) {
                for (IBundleResultCallback callback : resultCallbacks) {
                    callback.trigger(data);
                }
            }
        });
    }

    @Override
    public void execute(IResultBundle data) {
        // A bundle that fails the check is dropped silently, with no log and no result.
        if (canExecute(data)) {
            log.info("Execute filtered step: " + step.getClass().getName());
            this.step.execute(data);
        }
    }

    /**
     * Decides per bundle whether the wrapped step runs. Subclasses define the rule.
     */
    public abstract boolean canExecute(IResultBundle data);

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
