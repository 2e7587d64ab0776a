/*
 * Wraps another workflow step so its execute runs on a background thread through AsyncTask. The
 * wrapper registers itself once as the inner step's result callback. It then fans each result out
 * to its own callbacks, so callers subscribe to the wrapper instead of the inner step.
 */
package com.telvofen.common.login.Steps;

import android.os.AsyncTask;

import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

import java.util.ArrayList;
import java.util.List;

public class AsyncWorkflowStep implements IWorkflowStep {
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    private final IWorkflowStep step;

    public AsyncWorkflowStep(IWorkflowStep step) {
        this.step = step;
        // Registered once when the wrapper is built. Callbacks added to the wrapper later are
        // still reached, because this loop reads the list each time a result arrives.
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
        // Returns at once. Results reach the callbacks on whatever thread the wrapped step reports
        // them.
        new AsyncTask<IResultBundle, Void, Void>() {
            @Override
            protected Void doInBackground(IResultBundle... params) {
                step.execute(params[0]);
                return null;
            }
        }.execute(data);
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
