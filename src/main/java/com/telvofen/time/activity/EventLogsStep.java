/*
 * Workflow step that opens SingleFragmentActivity showing EventLogListFragment, passing the
 * fragment class as the Serializable "fragment" extra.
 */
package com.telvofen.time.activity;

import android.app.Activity;
import android.content.Intent;

import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.time.ui.fragment.EventLogListFragment;

public class EventLogsStep implements IWorkflowStep {

    private final Activity activity;

    public EventLogsStep(Activity activity) {

        this.activity = activity;
    }

    @Override
    public void execute(IResultBundle parameters) {
        Intent intent = new Intent(activity, SingleFragmentActivity.class);
        intent.putExtra("fragment", EventLogListFragment.class);
        activity.startActivity(intent);
    }

    /**
     * Callbacks are discarded, since execute emits no result.
     */
    @Override
    public void addResultCallback(IBundleResultCallback callback) {

    }
}
