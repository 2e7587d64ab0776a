/*
 * Wires a set of pluggable login steps into a routing graph and starts it from one of three entry
 * points. Callers assign each step through the setters. Only the first call to a start method has
 * any effect: it sets the started flag, builds the routes with createFlow from the steps assigned
 * at that moment, and runs the email step first. Each route is a Flow that begins at one step and
 * names the step that receives each outcome, such as success, error, retry, finish or a named
 * event. All of them are added to one CompositeFlow. Login results leave through the callback
 * holder that attach fills.
 */
package com.telvofen.common.login.Workflow;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Common.SimpleReference;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Flow.CompositeFlow;
import com.telvofen.common.login.Flow.Flow;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.ResultBundle.ResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;

public class StandardLoginWorkflow implements ILoginWorkflow {

    private IWorkflowStep          emailStep;
    private IWorkflowStep          credentialsStep;
    private IWorkflowStep          environmentsPreparationStep;
    private IWorkflowStep          environmentsCountStep;
    private IWorkflowStep          registrationStep;
    private IWorkflowStep          settingsStep;
    private IWorkflowStep          eventLogsStep;
    private IWorkflowStep          popupMessageStep;
    private IWorkflowStep          openIdRegistrationStep;
    private IWorkflowStep          oauthRegistrationStep;
    private IWorkflowStep          selectEnvironmentStep;
    private IWorkflowStep          loadEnvironmentsStep;
    private IWorkflowStep          applyEnvironmentStep;
    private IWorkflowStep          getOAuth2Token;
    private IWorkflowStep          parseOAuth2Token;
    private IWorkflowStep          parseEnvironmentsStep;
    private IWorkflowStep          logOutOpenId;
    private IWorkflowStep          serverValidationStep;
    private IWorkflowStep          resetPasswordStep;
    private IWorkflowStep          schemaErrorPopupStep;
    private IWorkflowStep          verifySchemaStep;


    /**
     * Flows receive this holder object when createFlow runs, not a callback. attach only calls set
     * on this same holder, so the object the routes were given stays the same whether a callback
     * is attached before or after a start call.
     */
    private SimpleReference<IBundleResultCallback> resultCallback = new SimpleReference<>();
    /**
     * Set by the first call to any of the three start methods and never cleared here. Later start
     * calls on the same instance therefore return at once, and one instance runs one login.
     */
    private Boolean started = false;

    private ILog log;

    public StandardLoginWorkflow(ILog log) {
        this.log = log;
    }

    public void attach(IBundleResultCallback callback) {
        this.resultCallback.set(callback);
    }

    /**
     * Setters must run before a start method, because createFlow hands each Flow the field values
     * current at that moment. A step assigned afterwards is not part of any route already built.
     */
    void setEmailStep(IWorkflowStep emailStep) {
        this.emailStep = emailStep;
    }

    void setLoadEnvironmentsStep(IWorkflowStep loadEnvironmentsStep) {
        this.loadEnvironmentsStep = loadEnvironmentsStep;
    }

    /**
     * Assigns selectEnvironmentStep, the step reached on PluralEnvironments and on
     * ChooseAnotherEnvironment.
     */
    void setEnvironmentsStep(IWorkflowStep selectEnvironmentStep) {
        this.selectEnvironmentStep = selectEnvironmentStep;
    }

    public void setSchemaErrorPopupStep(IWorkflowStep schemaErrorPopupStep) {
        this.schemaErrorPopupStep = schemaErrorPopupStep;
    }

    public void setVerifySchemaStep(IWorkflowStep verifySchemaStep) {
        this.verifySchemaStep = verifySchemaStep;
    }

    void setApplyEnvironmentStep(IWorkflowStep applyEnvironmentStep) {
        this.applyEnvironmentStep = applyEnvironmentStep;
    }

    void setEnvironmentsCountStep(IWorkflowStep environmentsCountStep) {
        this.environmentsCountStep = environmentsCountStep;
    }

    void setCredentialStep(IWorkflowStep credentialsStep) {
        this.credentialsStep = credentialsStep;
    }

    void setParseEnvironmentsStep(IWorkflowStep parseEnvironmentsStep) {
        this.parseEnvironmentsStep = parseEnvironmentsStep;
    }

    void setEnvironmentsPreparationStep(IWorkflowStep environmentsPreparationStep) {
        this.environmentsPreparationStep = environmentsPreparationStep;
    }

    void setSettingsStep(IWorkflowStep settingsStep) {
        this.settingsStep = settingsStep;
    }

    void setEventLogsStep(IWorkflowStep eventLogsStep) { this.eventLogsStep = eventLogsStep; }

    void setPopupMessageStep(IWorkflowStep popupMessageStep) {
        this.popupMessageStep = popupMessageStep;
    }

    void setRegistrationStep(IWorkflowStep registrationStep) {
         this.registrationStep = registrationStep;
    }

    void setOauthRegistrationStep(IWorkflowStep oauthRegistrationStep) {
        this.oauthRegistrationStep = oauthRegistrationStep;
    }

    void setOpenIdRegistrationStep(IWorkflowStep openIdRegistrationStep) { this.openIdRegistrationStep = openIdRegistrationStep; }

    void setGetOauthTokenStep(IWorkflowStep getOAuth2Token) {
        this.getOAuth2Token = getOAuth2Token;
    }

    void setParseOauthTokenStep(IWorkflowStep parseOAuth2Token) {
        this.parseOAuth2Token = parseOAuth2Token;
    }

    void setLogOutOpenIdStep(IWorkflowStep logOutOpenId) {
        this.logOutOpenId = logOutOpenId;
    }

    void setServerValidationStep(IWorkflowStep serverValidationStep) {
        this.serverValidationStep = serverValidationStep;
    }

    public void setResetPasswordStep(IWorkflowStep resetPasswordStep) {
        this.resetPasswordStep = resetPasswordStep;
    }

    @Override
    public void startLoginFlowFromEmail() {
        // Checked before createFlow so a repeated call neither rebuilds the routes nor runs the
        // email step again.
        if(started)
            return;

        started = true;

        createFlow();
        emailStep.execute(new ResultBundle());
    }

    @Override
    public void startLoginFlowFromCredentials(IResultBundle bundle) {
        if(started)
            return;

        started = true;

        createFlow();

        // loginBundle receives only selected keys from the caller's bundle. The full caller bundle
        // is passed to the auth-type step further down.
        ResultBundle loginBundle = new ResultBundle();

        String userEmail = bundle.getString("user-email");
        if(userEmail != null) {
            loginBundle.putString("user-email", userEmail);
        }

        // The cast throws ClassCastException if "value" holds another type. Only the environment's
        // name is forwarded, under the key "cached-environment".
        Environment environment = (Environment) bundle.get("value");
        if(environment != null) {
            loginBundle.putString("cached-environment", environment.name);
        }

        // Only a true flag is copied, so a false value leaves the key absent from loginBundle.
        boolean isEnvPopupShown = bundle.getBoolean("back-from-sso-screen");
        if (isEnvPopupShown) {
            loginBundle.putBoolean("back-from-sso-screen", isEnvPopupShown);
        }

        // The email step runs in every case. When there is no cached environment, it is the only
        // step started here.
        emailStep.execute(loginBundle);

        // Example: a cached environment with auth_type basicauth or onpremise sends the caller's
        // bundle to credentialsStep. oauth2 goes to oauthRegistrationStep, and openidconnect and
        // idm both go to openIdRegistrationStep. Any other type starts nothing beyond the email
        // step.
        if (environment != null) {
            switch (environment.auth_type) {
                case oauth2:
                    oauthRegistrationStep.execute(bundle);
                    break;
                case basicauth:
                case onpremise:
                    credentialsStep.execute(bundle);
                    break;
                case openidconnect:
                    openIdRegistrationStep.execute(bundle);
                    break;
                case idm:
                    openIdRegistrationStep.execute(bundle);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void logOutFromOpenId(IResultBundle bundle) {
        if(started)
            return;

        started = true;

        createFlow();

        // The email step runs with an empty bundle before logOutOpenId receives the caller's
        // bundle, the same email-first order as the other entry points.
        emailStep.execute(new ResultBundle());
        logOutOpenId.execute(bundle);
    }

    /**
     * Builds a new CompositeFlow on each call and adds one Flow per route. Each start method calls
     * this behind the started guard, so routes are built at most once per instance.
     */
    private void createFlow() {

        CompositeFlow flow;

        // environment flow: single environment
        //                   multiple environments
        //                   multiple environments (move back to email)

        flow = new CompositeFlow();

        {
            // Main chain: email, then loading environments (chained with a callback), parsing,
            // preparing and counting them. The count step's outcome selects one of the three
            // branches below.
            Flow f = new Flow(this.log);
            f.startFrom(emailStep);
            f.onNextWithCallback(loadEnvironmentsStep);
            f.onNext(parseEnvironmentsStep);
            f.onNext(environmentsPreparationStep);
            f.onNext(environmentsCountStep);

            flow.add(f);
        }

        {

            // With a single environment, selection is skipped and schema verification follows
            // directly.
            Flow f = new Flow(this.log);
            f.startFrom(environmentsCountStep);
            f.on("SingleEnvironment", verifySchemaStep);

            flow.add(f);
        }

        {
            // With several environments the user chooses one first. A successful choice leads to
            // the same schema verification as the single case.
            Flow f = new Flow(this.log);
            f.startFrom(environmentsCountStep);
            f.on("PluralEnvironments", selectEnvironmentStep);
            f.onSuccess(verifySchemaStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(environmentsCountStep);
            f.on("move-back", emailStep);

            flow.add(f);
        }

        // Credentials move back flow
        {
            // A move-back from credentials returns to the email step, as it does from the count
            // step above and from settings below.
            Flow f = new Flow(this.log);
            f.startFrom(credentialsStep);
            f.on("move-back", emailStep);

            flow.add(f);
        }

        {// show Error popup step
            // A verification error opens schemaErrorPopupStep. Its two named answers below lead
            // back to environment selection or to the email step.
            Flow f = new Flow(this.log);
            f.startFrom(verifySchemaStep);
            f.onError(schemaErrorPopupStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(schemaErrorPopupStep);
            f.on("ChooseAnotherEnvironment", selectEnvironmentStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(schemaErrorPopupStep);
            f.on("EnterAnotherEmail", emailStep);

            flow.add(f);
        }

        {
            // Success path after verification: apply the environment, go to credentials on
            // basicauth, then registration chained with a callback, and finally the result holder.
            // Apart from the two cancel routes at the end, this is the only route that ends in
            // resultCallback.
            Flow f = new Flow(this.log);
            f.startFrom(verifySchemaStep);
            f.onSuccess(applyEnvironmentStep);
            f.onBasicauth(credentialsStep);
            f.onNextWithCallback(registrationStep);
            f.onNext(resultCallback);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(emailStep);
            f.on("log-out-open-id", logOutOpenId);

            flow.add(f);
        }

        {
            // An email error shows the popup, and a retry tagged email runs the email step again.
            Flow f = new Flow(this.log);
            f.startFrom(emailStep);
            f.onError(popupMessageStep);
            f.onRetry("email", emailStep);

            flow.add(f);
        }

        {
            // Open-id and idm share one registration step, given as an array of two event names.
            Flow f = new Flow(this.log);
            f.startFrom(applyEnvironmentStep);
            f.on(new String[] {"open-id", "idm"}, openIdRegistrationStep);
            f.onNextWithCallback(registrationStep);

            flow.add(f);
        }

        {
            // OAuth2 chain: registration, token fetch, token parsing, then registration.
            Flow f = new Flow(this.log);
            f.startFrom(applyEnvironmentStep);
            f.onOAuth2(oauthRegistrationStep);
            f.onNext(getOAuth2Token);
            f.onNext(parseOAuth2Token);
            f.onNext(registrationStep);

            flow.add(f);
        }

        {
            // When token parsing finishes, the open-id registration step runs next.
            Flow f = new Flow(this.log);
            f.startFrom(parseOAuth2Token);
            f.onFinish(openIdRegistrationStep);

            flow.add(f);
        }

        {
            // validate_service detours to serverValidationStep, and finish returns to
            // parseOAuth2Token. The same detour-and-return pattern is repeated for
            // openIdRegistrationStep, credentialsStep and settingsStep below, each returning to
            // its own starting step.
            Flow f = new Flow(this.log);
            f.startFrom(parseOAuth2Token);
            f.on("validate_service", serverValidationStep);
            f.onFinish(parseOAuth2Token);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(openIdRegistrationStep);
            f.on("validate_service", serverValidationStep);
            f.onFinish(openIdRegistrationStep);

            flow.add(f);
        }

        {
            // From credentials, the settings outcome leads to settings, then to applying the
            // environment, then back to credentials.
            Flow f = new Flow(this.log);
            f.startFrom(credentialsStep);
            f.onSettings(settingsStep);
            f.onNext(applyEnvironmentStep);
            f.onNext(credentialsStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(credentialsStep);
            f.on("validate_service", serverValidationStep);
            f.onFinish(credentialsStep);

            flow.add(f);
        }

        {
            // The reset-password event shows popupMessageStep, proceed runs resetPasswordStep, and
            // the next outcome shows the popup again.
            Flow f = new Flow(this.log);
            f.startFrom(credentialsStep);
            f.on("reset-password", popupMessageStep);
            f.on("proceed", resetPasswordStep);
            f.onNext(popupMessageStep);

            flow.add(f);
        }

        {
            // This proceed is the popup's own outcome, separate from the proceed in the
            // reset-password flow, which starts from credentialsStep.
            Flow f = new Flow(this.log);
            f.startFrom(popupMessageStep);
            f.on("proceed", credentialsStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(credentialsStep);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(openIdRegistrationStep);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(oauthRegistrationStep);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(resetPasswordStep);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            // resetPasswordStep errors are mapped by two separate flows, one to popupMessageStep
            // and this one to credentialsStep. A finish also returns to credentials.
            Flow f = new Flow(this.log);
            f.startFrom(resetPasswordStep);
            f.onError(credentialsStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(resetPasswordStep);
            f.onFinish(credentialsStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(settingsStep);
            f.on("validate_service", serverValidationStep);
            f.onFinish(settingsStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(settingsStep);
            f.on("event_logs", eventLogsStep);

            flow.add(f);
        }

        {
            // Both targets are registered with onFinish on the same Flow: applyEnvironmentStep
            // first, then credentialsStep.
            Flow f = new Flow(this.log);
            f.startFrom(settingsStep);
            f.onFinish(applyEnvironmentStep);
            f.onFinish(credentialsStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(settingsStep);
            f.on("move-back", emailStep);

            flow.add(f);
        }

        {
            // Settings is also reachable from the email step and from the popup, in addition to
            // credentials.
            Flow f = new Flow(this.log);
            f.startFrom(emailStep);
            f.onSettings(settingsStep);

            flow.add(f);
        }

        {
            // The error routes from here on all lead to popupMessageStep, the shared error screen
            // for loading, token, parsing, preparation and registration failures.
            Flow f = new Flow(this.log);
            f.startFrom(loadEnvironmentsStep);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(getOAuth2Token);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(parseEnvironmentsStep);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(parseOAuth2Token);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(environmentsPreparationStep);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(registrationStep);
            f.onError(popupMessageStep);

            flow.add(f);
        }

        {
            // From the popup, the settings outcome opens settings, so configuration can be changed
            // after an error.
            Flow f = new Flow(this.log);
            f.startFrom(popupMessageStep);
            f.onSettings(settingsStep);

            flow.add(f);
        }

        {
            // A retry tagged load-environments restarts from emailStep rather than
            // loadEnvironmentsStep, so the retry goes through the main chain from its start.
            Flow f = new Flow(this.log);
            f.startFrom(popupMessageStep);
            f.onRetry("load-environments", emailStep);

            flow.add(f);
        }

        {
            // The other two retry tags go straight back to the step that failed: get-oauth2-token
            // to getOAuth2Token, and validate_service to serverValidationStep.
            Flow f = new Flow(this.log);
            f.startFrom(popupMessageStep);
            f.onRetry("get-oauth2-token", getOAuth2Token);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(popupMessageStep);
            f.onRetry("validate_service", serverValidationStep);

            flow.add(f);
        }

        {
            // A cancel from credentials or OAuth registration skips registration and goes directly
            // to the result callback holder.
            Flow f = new Flow(this.log);
            f.startFrom(credentialsStep);
            f.onCancel(resultCallback);

            flow.add(f);
        }

        {
            Flow f = new Flow(this.log);
            f.startFrom(oauthRegistrationStep);
            f.onCancel(resultCallback);

            flow.add(f);
        }
    }
}
