/*
 * Runs one step of a sign-in workflow: each execute call receives a result bundle and, based on
 * its contents and "action" entry, starts an OpenID registration, exchanges an IDM authorization
 * code for a token, requests server validation, or reports the validation outcome to all
 * registered callbacks. Calls build on each other through shared fields: environment and token are
 * set on an earlier call and read when the "finish" bundle carrying "server-capabilities" arrives.
 * Validation requests and their answers are matched by the "from-openid-registration-step" id. The
 * loading view is started before each validation request and stopped on errors, validation answers
 * and unhandled finishes.
 */
package com.telvofen.common.login.Steps;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Entities.AuthenticationType;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Entities.IDMAuthorizationResponse;
import com.telvofen.common.login.Entities.ServerValidationResult;
import com.telvofen.common.login.Fragment.ILoadingView;
import com.telvofen.common.login.OAuthOpenIdAuthentication.AuthorizationResponse;
import com.telvofen.common.login.OAuthOpenIdAuthentication.IOpenIdInvoker;
import com.telvofen.common.login.OAuthOpenIdAuthentication.IOpenIdResponseHandler;
import com.telvofen.common.login.OAuthOpenIdAuthentication.Token;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class OpenIdRegistrationStep implements IWorkflowStep {

    private final ILoadingView loadingView;
    private final IOpenIdInvoker openIdFlowInvoker;
    private final IOpenIdResponseHandler openIdResponseHandler;
    private ILog log;
    private final IBundleBuilder bundleBuilder;

    /**
     * Every emitted bundle goes to all callbacks in this list; a callback added after an emit does
     * not receive it.
     */
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    private Environment environment;
    private String email;
    private String serverCapabilities;
    /**
     * Starts as an empty Token so the plain "finish" path can set IdToken directly; the IDM path
     * replaces the whole object instead.
     */
    private Token token = new Token();

    public OpenIdRegistrationStep(ILoadingView loadingView, IOpenIdInvoker openIdFlowInvoker,
                                  IOpenIdResponseHandler openIdResponseHandler,
                                  ILog log, IBundleBuilder bundleBuilder) {
        this.loadingView = loadingView;
        this.openIdFlowInvoker = openIdFlowInvoker;
        this.openIdResponseHandler = openIdResponseHandler;
        this.log = log;
        this.bundleBuilder = bundleBuilder;
    }

    @Override
    public void execute(final IResultBundle result) {

        // The IDM code-exchange path is taken only when a non-null "id-token" is present and the
        // "value" environment uses idm authentication; && short-circuits, so the Environment cast
        // runs only once an id token is there.
        if (result.has("id-token") && result.get("id-token") != null && ((Environment)result.get("value")).auth_type == AuthenticationType.idm) {
            environment = (Environment)result.get("value");
            String idTokenJson = null;
            String code;
            String codeVerifier;
            try {
                idTokenJson = result.getString("id-token");
                // The "id-token" entry holds JSON with an authorization code and the request it
                // answers, whose code verifier goes with the code; malformed JSON is reported as
                // "Authentication failed".
                IDMAuthorizationResponse parsedResponse = new Gson().fromJson(idTokenJson, IDMAuthorizationResponse.class);
                code = parsedResponse.code;
                codeVerifier = parsedResponse.request.codeVerifier;
            } catch(JsonParseException ex) {
                loadingView.stopLoading();
                log.error("Authentication error. " + ex.getMessage());
                bundleBuilder.withError().withValue("Authentication failed").emit(resultCallbacks);
                return;
            }

            // Exchanges the code and verifier for a token using the environment's IDM
            // configuration; the outcome arrives through the callback, which either stores the
            // token and asks for service validation or reports "Authentication failed".
            openIdFlowInvoker.invokeToken(environment.idm_config, code, codeVerifier, new IOpenIdInvoker.TokenCallback() {
                @Override
                public void tokenReceived(Token token, Exception e) {
                    if (e == null) {
                        OpenIdRegistrationStep.this.token = token;
                        loadingView.startLoading();
                        bundleBuilder.withAction("validate_service").withValue(environment.server_url)
                                .with("id", "from-openid-registration-step")
                                .with("application-name", environment.applicationName)
                                .emit(resultCallbacks);
                    } else {
                        loadingView.stopLoading();
                        log.error("Authentication error. " + e.getMessage());
                        bundleBuilder.withError().withValue("Authentication failed").emit(resultCallbacks);
                    }
                }
            });

            // Returning here keeps the action branches below from also handling an IDM token
            // bundle.
            return;
        }
        // Read up front because several "finish" checks below depend on whether this response is
        // present, valid, or carries an error.
        AuthorizationResponse response = openIdResponseHandler.getResponse(result);
        // Any of these three actions starts the registration flow for the environment and user
        // email taken from the bundle.
        if("open-id".equals(result.getString("action"))
                || "idm".equals(result.getString("action"))
                || "next".equals(result.getString("action"))) {
            environment = (Environment) result.get("value");
            email = result.getString("user-email");

            try {
                openIdFlowInvoker.invokeRegistration(environment, email);
            } catch(InvalidParameterException ex) {
                loadingView.stopLoading();
                log.error("Authentication error. " + ex.getMessage());
                bundleBuilder.withError().withValue("Authentication failed").emit(resultCallbacks);
                return;
            }
        }

        // A valid OpenID response puts its id token into the shared token and asks for server
        // validation; unlike the IDM path, no application name is attached to the request.
        if ("finish".equals(result.getString("action")) && response != null && response.isValid()) {
            environment = (Environment) result.get("value");
            token.IdToken = response.idToken;
            loadingView.startLoading();
            bundleBuilder.withAction("validate_service").withValue(environment.server_url)
                    .with("id", "from-openid-registration-step")
                    .emit(resultCallbacks);
        }

        if ("finish".equals(result.getString("action")) && response != null && !response.isValid() && response.hasError()) {
            // Each listed error type maps to its own message; a user cancel is treated as success
            // with a move back, and any other type emits nothing.
            switch (response.authenticationError.type) {
                case INVALID_ID_TOKEN:
                    log.error("OpenId: Invalid token");
                    bundleBuilder.withError().withValue("Invalid Id Token").emit(resultCallbacks);
                    break;
                case AUTHORIZATION_ERROR:
                    log.error("Idd library. " + response.authenticationError.error + "; " + response.authenticationError.errorDescription);
                    bundleBuilder.withError().withValue("Can't receive id token").emit(resultCallbacks);
                    break;
                case USER_CANCEL_FLOW:
                    bundleBuilder.withSuccess().withAction("move-back").emit(resultCallbacks);
                    break;
            }
        }
        // The "id" check makes this branch handle only validation answers for requests this step
        // sent, not those tagged by other steps that use the same actions.
        if ("finish".equals(result.getString("action"))
            && result.keys().contains("server-capabilities")
            && "from-openid-registration-step".equals(result.getString("id"))) {
            loadingView.stopLoading();
            ServerValidationResult serverValidationResult = (ServerValidationResult) result.get("value");
            // A missing validation result ends the call here, so the "error" and "back" checks
            // below are skipped.
            if (serverValidationResult == null)
                return;
            if (serverValidationResult.status != ServerValidationResult.Result.SUCCESS) {
                bundleBuilder.withError().withValue(result.getString("message")).emit(resultCallbacks);
            }
            else if (serverValidationResult.status == ServerValidationResult.Result.SUCCESS) {
                serverCapabilities = result.getString("server-capabilities");

                loadingView.startLoading();
                // Hands the token, environment and capabilities gathered across earlier calls to
                // the next step, with the loading view running.
                bundleBuilder.withSuccess().withAction("next")
                        .with("id-token", token)
                        .with("environment", environment)
                        .with("server-capabilities", serverCapabilities)
                        .with("id", "from-openid-registration-step")
                        .emit(resultCallbacks);
            }
        }

        if ("error".equals(result.getString("action"))) {
            loadingView.stopLoading();
        }

        // A "finish" without capabilities that does not start validation, such as a failed OpenID
        // response, stops the loading shown before it.
        if ("finish".equals(result.getString("action"))
            && !result.keys().contains("server-capabilities")
            && (response == null || !response.isValid())) {
            loadingView.stopLoading();
        }

        // Back is honored only while the loading view reports no loading, so it is ignored during
        // a pending validation.
        if ("back".equals(result.getString("action"))
            && !loadingView.loading()) {
            bundleBuilder.withSuccess().withAction("move-back").emit(resultCallbacks);
        }
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}
