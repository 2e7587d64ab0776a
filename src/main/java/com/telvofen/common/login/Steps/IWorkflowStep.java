/*
 * Contract for login steps: execute takes a bundle, and added callbacks receive emitted bundles.
 */
package com.telvofen.common.login.Steps;

import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

public interface IWorkflowStep {
    void execute(IResultBundle bundle);
    void addResultCallback(IBundleResultCallback callback);
}
