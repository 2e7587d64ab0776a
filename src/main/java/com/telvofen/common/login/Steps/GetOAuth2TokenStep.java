/*
 * Exchanges an OAuth2 authorization code for a token response. execute takes the code from value
 * and the Environment from environment. It posts a form body to the environment's token URL and
 * reads the reply as a string. On success it emits a finish bundle and then a next bundle carrying
 * the JSON, environment and server capabilities. On any network or read failure it logs, emits an
 * error finish and then an error offering a Try again retry.
 */
package com.telvofen.common.login.Steps;

import android.net.Uri;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Network.ConnectionError;
import com.telvofen.common.login.Network.INetworkService;
import com.telvofen.common.login.Network.NoConnectionError;
import com.telvofen.common.login.Network.WebServiceError;
import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Utils.StreamUtils;
import com.telvofen.common.login.Utils.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GetOAuth2TokenStep implements IWorkflowStep {

    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    private final INetworkService networkService;
    private final ILog log;
    private final IBundleBuilder bundleBuilder;

    public GetOAuth2TokenStep(INetworkService networkService, ILog log,
                              IBundleBuilder bundleBuilder) {
        this.networkService = networkService;
        this.log = log;
        this.bundleBuilder = bundleBuilder;
    }

    public void execute(IResultBundle bundle) {
        String code = bundle.getString("value");
        // environment must be present; its oauth_config supplies the token URL, client data and
        // redirect URI.
        final Environment environment = (Environment)bundle.get("environment");

        try {
            String postData = prepareRequestBody(code, environment);
            InputStream stream = networkService.executeRequest(environment.oauth_config.token_url, postData);

            String json = StreamUtils.readAll(stream);
            // finish is emitted before next, so listeners receive them in that order.
            bundleBuilder.withSuccess().withAction("finish").emit(resultCallbacks);
            bundleBuilder.withSuccess().withAction("next").withValue(json).with("environment", environment)
                    .with("server-capabilities", bundle.getString("server-capabilities"))
                    .emit(resultCallbacks);
        } catch (ConnectionError|NoConnectionError|IOException|WebServiceError error) {
            log.error("Idd library. " + error.getMessage());

            bundleBuilder.withError().withAction("finish").emit(resultCallbacks);

            // The retry bundle builds on the incoming one and names get-oauth2-token as the
            // previous step.
            bundleBuilder.withError().withValue("Error occurred").with("allow-ignore", false)
                    .withAdditionalAction("Try again", "retry",
                            new BundleBuilder()
                            .basedOn(bundle)
                            .withPreviousStep("get-oauth2-token")
                            .build())
                    .emit(resultCallbacks);
        }
    }

    public void addResultCallback(IBundleResultCallback callback) {
        this.resultCallbacks.add(callback);
    }

    private String prepareRequestBody(String code, Environment environment) {
        // Uri.Builder percent-encodes each parameter value.
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("client_id", environment.oauth_config.client_id)
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("code", code)
                .appendQueryParameter("redirect_uri", environment.oauth_config.redirect_uri);
        // client_secret is added only when TextUtils.isNotEmpty accepts it.
        if(TextUtils.isNotEmpty(environment.oauth_config.client_secret)) {
            builder.appendQueryParameter("client_secret", environment.oauth_config.client_secret);
        }

        // A builder holding only a query renders as
        // ?client_id=a&grant_type=authorization_code&code=c&redirect_uri=r; substring(1) drops the
        // leading question mark.
        String postData = builder.build()
                .toString()
                .substring(1);
        return postData;
    }
}
