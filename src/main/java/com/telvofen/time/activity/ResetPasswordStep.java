/*
 * Workflow step that asks the registration service to send a password reset for the email in the
 * "value" entry, at the server in "server-url", and reports the outcome to its callbacks. A
 * non-null response emits two success bundles carrying the response message, first with action
 * "finish" and then with action "next". A null response or any exception emits one error bundle
 * with the can't-connect string.
 */
package com.telvofen.time.activity;

import android.content.Context;

import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.time.R;
import com.telvofen.time.core.TelvofenTimeCoreApp;
import com.telvofen.time.core.model.ForgotPasswordResponse;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.service.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

class ResetPasswordStep implements IWorkflowStep {
    private static final Logger LOG = Logger.getLogger(ResetPasswordStep.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Shared by every emission this step makes.
     */
    private final BundleBuilder bundleBuilder;
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    public ResetPasswordStep(BundleBuilder bundleBuilder) {
        this.bundleBuilder = bundleBuilder;
    }

    @Override
    public void execute(IResultBundle parameters) {
        try {
            String email = parameters.getString("value");
            String url = parameters.getString("server-url");

            ForgotPasswordResponse response = ServiceManager.getRegistrationService().forgotPassword(url, email);
            if (response != null) {
                bundleBuilder.withSuccess();
                bundleBuilder.withAction("finish");
                bundleBuilder.withValue(response.getMessage());
                bundleBuilder.emit(resultCallbacks);

                bundleBuilder.withSuccess();
                bundleBuilder.withAction("next");
                bundleBuilder.withValue(response.getMessage());
                bundleBuilder.emit(resultCallbacks);
            } else {
                reportError();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            reportError();
        }
    }

    private void reportError() {
        bundleBuilder.withError();

        // The message is read through the application context, since the step holds no context of
        // its own.
        Context context = TelvofenTimeCoreApp.instance().getApplicationContext();
        bundleBuilder.withValue(context.getString(R.string.can_t_connect_to_the_server));
        bundleBuilder.emit(resultCallbacks);
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        // Callbacks must be added before execute, which notifies only those present at that time.
        resultCallbacks.add(callback);
    }
}
