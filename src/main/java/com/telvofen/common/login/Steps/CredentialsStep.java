/*
 * Drives the credentials screen of the login workflow. The view reports user actions to four
 * listeners that emit bundles through the shared builder. execute reacts to incoming bundles by
 * action name. An incoming "next", "basicauth" or "finish" carrying an Environment, or marked
 * "validate-server", starts server validation and shows the view. The matching "finish" reply,
 * tagged with this step's id, stores the capabilities and enables password reset. Later bundles
 * for proceed, error, back and cancel adjust loading or navigation. The environment must be set by
 * that first branch before sign-in or password reset use it.
 */
package com.telvofen.common.login.Steps;

import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Entities.ServerValidationResult;
import com.telvofen.common.login.Fragment.ICredentialsView;
import com.telvofen.common.login.Fragment.IViewManager;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Utils.Logo.ILogoProvider;
import com.telvofen.common.login.Validator.ICredentialsValidator;
import com.telvofen.common.login.Validator.IUsernameResolver;
import com.telvofen.common.login.Validator.ValidationResult;

import java.util.ArrayList;
import java.util.List;

public class CredentialsStep implements IWorkflowStep {
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    /**
     * A login of three or more characters passes; "ab" yields the error bundle. build() takes the
     * server URL and login out of the builder first, so the prompt chain starts empty. That data
     * becomes the contents of the "Yes" action with action "proceed".
     */
    private ICredentialsView.ActionListener forgotPasswordHandler = new ICredentialsView.ActionListener() {
        @Override
        public void triggered(String login, String password) {
            if(login.length() > 2) {
                IResultBundle data = bundleBuilder
                    .with("server-url", domain.server_url)
                    .withValue(login.toString())
                    .build();

                bundleBuilder
                    .withSuccess()
                    .withAction("reset-password")
                    .withValue("Send password reset instructions?")
                    .withAdditionalAction("Yes", "proceed", data)
                    .emit(resultCallbacks);
            } else {
                bundleBuilder
                    .withError()
                    .withValue("Please enter a valid username")
                    .emit(resultCallbacks);
            }
        }
    };

    /**
     * Input counts as valid when no validator was given, or when the validator's result is Valid.
     */
    private ICredentialsView.ActionListener validateInputHandler = new ICredentialsView.ActionListener() {
        @Override
        public void triggered(String login, String password) {
            view.setValidInput(validator == null || validator.validate(login, password).result == ValidationResult.Result.Valid);
        }
    };

    /**
     * Sends the stored environment and capabilities along with the typed credentials. Loading
     * starts now and is stopped later by an incoming "error" or "finish" bundle.
     */
    private ICredentialsView.ActionListener signInHandler = new ICredentialsView.ActionListener() {
        @Override
        public void triggered(String login, String password) {
            view.startLoading();
            bundleBuilder
                .withSuccess()
                .withAction("next")
                .with("environment", domain)
                .with("user-login", login)
                .with("user-password", password)
                .with("server-capabilities", serverCapabilities)
                .emit(resultCallbacks);
        }
    };

    /**
     * Feeds a success bundle with the configured action back into this step's own execute, so its
     * effect depends on which branch matches. For example, "back" pops the view when it is not
     * loading.
     */
    private ICredentialsView.ActionListener backHandler = new ICredentialsView.ActionListener() {
        @Override
        public void triggered(String login, String password) {
            CredentialsStep.this.execute(bundleBuilder
                .withSuccess()
                .withAction(backResultBundleAction)
                .build());
        }
    };

    private final ICredentialsView view;
    private final IViewManager viewManager;
    private final ICredentialsValidator validator;
    private final IUsernameResolver usernameResolver;
    private final IBundleBuilder bundleBuilder;
    private final ILogoProvider logoProvider;
    private final String backResultBundleAction;
    /**
     * Set only by a "finish" reply tagged "from-credentials-step"; empty until then.
     */
    private String serverCapabilities;
    /**
     * Set only when an incoming bundle's value is an Environment. A "validate-server" bundle
     * reuses the last one stored.
     */
    private Environment domain;
    private String email;

    public CredentialsStep(ICredentialsView view, IViewManager viewManager, ICredentialsValidator validator, IUsernameResolver usernameResolver, IBundleBuilder bundleBuilder, String backResultBundleAction, ILogoProvider logoProvider) {
        this.view = view;
        this.viewManager = viewManager;
        this.validator = validator;
        this.usernameResolver = usernameResolver;
        this.bundleBuilder = bundleBuilder;
        this.logoProvider = logoProvider;
        this.view.setListener(ICredentialsView.Action.ValidateInput, validateInputHandler);
        this.view.setListener(ICredentialsView.Action.ForgotPassword, forgotPasswordHandler);
        this.view.setListener(ICredentialsView.Action.SignIn, signInHandler);
        this.view.setListener(ICredentialsView.Action.Back, backHandler);
        this.backResultBundleAction = backResultBundleAction;
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }

    @Override
    public void execute(IResultBundle data) {
        // Example: action "next" with an Environment value and no "server-capabilities" key
        // matches. So does "finish" with "validate-server" true, which re-validates the
        // environment already stored.
        if(("next".equals(data.getString("action")) ||
                "basicauth".equals(data.getString("action")) ||
            "finish".equals(data.getString("action"))) &&
        !data.keys().contains("server-capabilities") && (
                data.get("value") instanceof Environment ||
                data.getBoolean("validate-server")
                )
        ){
            if(data.get("value") instanceof  Environment) {
                this.domain = (Environment)data.get("value");
                this.email = data.getString("user-email");
            }

            // The id "from-credentials-step" tags this request, so the "finish" check below only
            // accepts the reply to it.
            this.bundleBuilder
                .withAction("validate_service")
                .withValue(domain.server_url)
                .with("database-alias", domain.db_alias)
                .with("id", "from-credentials-step")
                .with("application-name", domain.applicationName)
                .emit(resultCallbacks);

            // Refills the view with a username resolved from the environment and email, then shows
            // it busy until the validation reply arrives.
            this.view.reset(this.usernameResolver.resolve(this.domain, this.email));

            if (this.logoProvider != null) {
                this.view.setCustomLogo(this.logoProvider.getLogo(this.domain));
            }

            viewManager.show(view);
            this.view.startLoading();
        }

        // The reply is matched by action, the capabilities key and the id together. A "finish"
        // from another source therefore leaves the stored capabilities unchanged.
        if("finish".equals(data.getString("action")) &&
            data.keys().contains("server-capabilities") &&
            "from-credentials-step".equals(data.getString("id"))) {

            this.serverCapabilities = data.getString("server-capabilities");
            boolean supportsPasswordReset = data.getBoolean("supports-password-reset");

            this.view.stopLoading();
            this.view.setForgotPasswordAvailable(supportsPasswordReset);

            ServerValidationResult validationResult = (ServerValidationResult)data.get("value");
            // A missing result counts as no failure. Any status other than SUCCESS emits an error
            // that cannot be ignored and passes on the reply's additional actions.
            if(validationResult != null && validationResult.status != ServerValidationResult.Result.SUCCESS) {
                this.bundleBuilder
                        .withError()
                        .with("allow-ignore", false)
                        .withValue(data.getString("message"))
                        .withAdditionalActions(data)
                        .emit(resultCallbacks);
            }
        }

        // "proceed" is the action that the "Yes" choice of the password-reset prompt carries.
        if("proceed".equals(data.getString("action"))) {
            this.view.startLoading();
        }

        if("error".equals(data.getString("action"))) {
            this.view.stopLoading();
        }

        // This is a separate check. It also runs in the same call after the first branch has
        // started loading for a "finish" without capabilities.
        if("finish".equals(data.getString("action"))
                && !data.keys().contains("server-capabilities")) {
            this.view.stopLoading();
        }

        // Ignored while the view is loading. Otherwise the result is emitted before the view is
        // popped.
        if("back".equals(data.getString("action"))
                && !this.view.loading()) {

            this.bundleBuilder
                    .withSuccess()
                    .withAction("move-back")
                    .with("back-from-sso-screen", true)
                    .emit(resultCallbacks);

            this.viewManager.pop();
        }

        // Only "action" is set here, so any keys left pending in the shared builder go out with
        // it.
        if("cancel".equals(data.getString("action"))) {
            this.bundleBuilder
                    .withAction("cancel")
                    .emit(resultCallbacks);
        }
    }
}
