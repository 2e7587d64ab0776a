/*
 * Turns a JSON array of applications from the "value" entry into Application objects and passes
 * them on together with the user email, the back-from-SSO flag and the cached environment copied
 * from the incoming bundle. A missing, empty or malformed array is reported as a
 * CantFindProductsError instead, and a parse failure is also logged.
 */
package com.telvofen.common.login.Steps;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Entities.Application;
import com.telvofen.common.login.ErrorNotifications.CantFindProductsError;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

import java.util.ArrayList;
import java.util.List;

public class ParseEnvironmentsStep implements IWorkflowStep {

    private final IBundleBuilder bundleBuilder;
    private final ILog log;
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    public ParseEnvironmentsStep(IBundleBuilder bundleBuilder, ILog log) {
        this.bundleBuilder = bundleBuilder;
        this.log = log;
    }

    @Override
    public void execute(final IResultBundle result) {
        try {
            String json = result.getString("value");
            String userEmail = result.getString("user-email");
            boolean backFromSsoScreen = result.getBoolean("back-from-sso-screen");
            String cachedEnvironment = result.getString("cached-environment");
            // Gson returns null for null or empty JSON, and "[]" gives a zero-length array; both
            // end in the same error as malformed input.
            Application[] environments = new Gson().fromJson(json, Application[].class);
            if(environments == null || environments.length == 0) {
                reportError();
                return;
            }
            bundleBuilder.withSuccess()
                    .withAction("next")
                    .withValue(environments)
                    .with("user-email", userEmail)
                    .with("back-from-sso-screen", backFromSsoScreen)
                    .with("cached-environment", cachedEnvironment)
                    .emit(resultCallbacks);
        } catch (JsonParseException error) {
            log.error("Idd library. " + error.getMessage());
            reportError();
        }
    }

    /**
     * Shared by the empty and malformed cases so both emit the same error to every callback.
     */
    private void reportError() {
        new CantFindProductsError(bundleBuilder).emit(resultCallbacks);
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
