/*
 * Wraps a workflow step so that back-button presses in a fragment container re-run it. This
 * happens only when the named fragment is on top. Results of the inner step are forwarded to this
 * wrapper's callbacks, and execute simply passes through.
 */
package com.telvofen.common.login.Steps;

import com.telvofen.common.login.Fragment.IFragmentContainer;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

import java.util.ArrayList;
import java.util.List;

public class BackButtonWrapperStep implements IWorkflowStep {
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    private final IWorkflowStep step;
    private final IFragmentContainer fragmentContainer;

    public BackButtonWrapperStep(IWorkflowStep step, final IFragmentContainer fragmentContainer, final String fragmentTag) {
        this.step = step;
        this.fragmentContainer = fragmentContainer;
        this.step.addResultCallback(new IBundleResultCallback() {
            @Override
            public void trigger(IResultBundle data) {
                for (IBundleResultCallback callback : resultCallbacks) {
                    callback.trigger(data);
                }
            }
        });

        // The container may call this for any back press. The tag check makes only the step whose
        // fragment is on top respond, passing the container's bundle straight to the wrapped step.
        fragmentContainer.addBackButtonCallback(new IBundleResultCallback() {
            @Override
            public void trigger(IResultBundle data) {
                if (BackButtonWrapperStep.this.fragmentContainer.containsOnTop(fragmentTag)) {
                    execute(data);
                }
            }
        });
    }

    @Override
    public void execute(IResultBundle data) {
        step.execute(data);
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
