/*
 * Handles two calls of an OAuth sign-in step: a "next" bundle whose JSON "value" is parsed into
 * OAuthAccessData, with the environment kept from the bundle, after which server validation is
 * requested under the id "parse-oauth-access-step"; then the "finish" validation answer carrying
 * that id and "server-capabilities". On a successful answer it emits a "finish" followed by a
 * "next" carrying the stored environment, capabilities and OAuth data, so the fields set on the
 * first call must still be in place. Malformed JSON is logged and reported as a badly formatted
 * response.
 */
package com.telvofen.common.login.Steps;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Entities.OAuthAccessData;
import com.telvofen.common.login.Entities.ServerValidationResult;
import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

import java.util.ArrayList;
import java.util.List;

public class ParseOAuthAccessStep implements IWorkflowStep {

    private final IBundleBuilder bundleBuilder;
    private final ILog log;
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    private Environment environment;
    private OAuthAccessData oAuthAccessData;
    private String serverCapabilities;

    public ParseOAuthAccessStep(IBundleBuilder bundleBuilder, ILog log) {
        this.bundleBuilder = bundleBuilder;
        this.log = log;
    }

    @Override
    public void execute(final IResultBundle result) {

        if("next".equals(result.getString("action"))) {
            try {
                String json = result.getString("value");
                oAuthAccessData = new Gson().fromJson(json, OAuthAccessData.class);
                environment = (Environment) result.get("environment");

                // The validation request is built with a new BundleBuilder rather than the
                // injected one, as is the failure report below.
                new BundleBuilder()
                        .withAction("validate_service")
                        .withValue(environment.server_url)
                        .with("id", "parse-oauth-access-step")
                        .emit(resultCallbacks);

            } catch (JsonParseException error) {
                log.error("Idd library. " + error.getMessage());
                reportError();
            }
        }

        if ("finish".equals(result.getString("action"))
                && result.keys().contains("server-capabilities")
                && "parse-oauth-access-step".equals(result.getString("id"))) {

            // Stored before the null check, so capabilities are kept even when the answer carries
            // no validation result.
            serverCapabilities = result.getString("server-capabilities");

            ServerValidationResult serverValidationResult = (ServerValidationResult) result.get("value");

            if (serverValidationResult == null)
                return;
            // A non-successful status forwards the bundle's own "message" as the error text.
            if (serverValidationResult.status != ServerValidationResult.Result.SUCCESS) {
                new BundleBuilder()
                        .withError()
                        .withValue(result.getString("message"))
                        .emit(resultCallbacks);
            }
            else if (serverValidationResult.status == ServerValidationResult.Result.SUCCESS) {

                // Two separate emits reach every callback in order: first a plain "finish", then
                // the "next" with the collected data.
                bundleBuilder.withSuccess().withAction("finish").emit(resultCallbacks);
                bundleBuilder.withSuccess().withAction("next")
                    .with("environment", environment)
                    .with("server-capabilities", serverCapabilities)
                    .with("oauth2-config", oAuthAccessData)
                    .with("id", "parse-oauth-access-step")
                    .emit(resultCallbacks);
            }
        }
    }

    private void reportError() {
        bundleBuilder
                .withError()
                .withValue("Got badly formatted response. Please try again.")
                .emit(resultCallbacks);
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
