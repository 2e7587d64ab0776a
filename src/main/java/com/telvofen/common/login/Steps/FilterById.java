/*
 * Filters bundles for a wrapped step by id: a bundle without an id key passes, and one with an id
 * passes only when it equals this filter's id.
 */
package com.telvofen.common.login.Steps;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.ResultBundle.IResultBundle;

public class FilterById extends BundleFilterStep {
    private final String id;

    public FilterById(IWorkflowStep step, ILog log, String id) {
        super(step, log);
        this.id = id;
    }

    @Override
    public boolean canExecute(IResultBundle data) {
        if(!data.keys().contains("id")) {
            return true;
        }

        String otherId = data.getString("id");
        // A null id in the bundle fails the check.
        return this.id.equals(otherId);
    }
}
