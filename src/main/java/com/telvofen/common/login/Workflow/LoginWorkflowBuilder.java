/*
 * Assembles a StandardLoginWorkflow from fluent configuration calls and attaches it to a fragment
 * container, reusing one already stored there. The setters only store values, and nothing is built
 * until attach. Attach looks up a WorkflowFragment by its class-name tag and then either rebinds
 * the existing workflow to the current container and callback, or builds a new one. Building wires
 * the built-in steps (e-mail, environment loading, credentials, settings, OAuth and OpenID)
 * together with caller-supplied steps. The product delegate supplies themes, validator, back
 * action and logo. inside must be called before attach, and forThe before any attach that builds a
 * new workflow.
 */
package com.telvofen.common.login.Workflow;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Common.IddLog;
import com.telvofen.common.login.Fragment.CredentialsFragment;
import com.telvofen.common.login.Fragment.EmailFragment;
import com.telvofen.common.login.Fragment.FragmentViewManager;
import com.telvofen.common.login.Fragment.ICredentialsView;
import com.telvofen.common.login.Fragment.IFragmentContainer;
import com.telvofen.common.login.Fragment.LoadingFragment;
import com.telvofen.common.login.Fragment.LoginSettingsFragment;
import com.telvofen.common.login.Fragment.OAuthRegistrationFragment;
import com.telvofen.common.login.Fragment.PopupMessageFragment;
import com.telvofen.common.login.Fragment.SchemaErrorDialogFragment;
import com.telvofen.common.login.Fragment.SelectEnvironmentFragment;
import com.telvofen.common.login.Fragment.ViewPresenterLoader;
import com.telvofen.common.login.Fragment.WorkflowFragment;
import com.telvofen.common.login.Network.INetworkService;
import com.telvofen.common.login.OAuthOpenIdAuthentication.OpenIdAuthenticationInvoker;
import com.telvofen.common.login.OAuthOpenIdAuthentication.OpenIdResponseHandler;
import com.telvofen.common.login.Products.IProductDelegate;
import com.telvofen.common.login.Products.OpenProductDelegate;
import com.telvofen.common.login.Products.ProductType;
import com.telvofen.common.login.Products.TimeProductDelegate;
import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.Steps.AsyncWorkflowStep;
import com.telvofen.common.login.Steps.BackButtonWrapperStep;
import com.telvofen.common.login.Steps.CredentialsStep;
import com.telvofen.common.login.Steps.EmailStep;
import com.telvofen.common.login.Steps.FilterById;
import com.telvofen.common.login.Steps.FragmentWorkflowStep;
import com.telvofen.common.login.Steps.GetOAuth2TokenStep;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.common.login.Steps.TelvofenDomainDirectoryRequest;
import com.telvofen.common.login.Steps.LogOutOpenIdStep;
import com.telvofen.common.login.Steps.OpenIdRegistrationStep;
import com.telvofen.common.login.Steps.ParseEnvironmentsStep;
import com.telvofen.common.login.Steps.ParseOAuthAccessStep;
import com.telvofen.common.login.Validator.HintUsernameResolver;
import com.telvofen.common.login.Validator.ICredentialsValidator;
import com.telvofen.common.login.Validator.StandardEmailValidator;

/**
 * Class producing login workflow.
 */
public class LoginWorkflowBuilder {

    /**
     * Hosts the WorkflowFragment and supplies the context; it is also searched to detect an
     * existing workflow.
     */
    private IFragmentContainer fragmentContainer;
    private IWorkflowStep countEnvironmentsStep;
    private IWorkflowStep verifySchemaStep;
    private IWorkflowStep environmentsPreparationStep;
    private IWorkflowStep environmentApplymentStep;
    private IWorkflowStep eventLogsStep;
    private IWorkflowStep serverValidation;
    private IBundleResultCallback resultCallback;
    private ILog log;
    private INetworkService networkService;
    private String applicationVersion;
    private IWorkflowStep registrationStep;
    /**
     * Passed unchanged to the OpenID authentication invoker.
     */
    private Class redirectActivityClass;
    /**
     * No setter changes this, so it stays false when handed to the OpenID invoker.
     */
    private boolean adHocSignIn;
    private IWorkflowStep resetPasswordStep;
    /**
     * Set by forThe; createLoginWorkflow dereferences it, so it must be set before a new workflow
     * is built.
     */
    private IProductDelegate productDelegate;

    /**
     * Logging defaults to IddLog until logs replaces it.
     */
    public LoginWorkflowBuilder() {
        log = new IddLog();
        adHocSignIn = false;
    }

    public LoginWorkflowBuilder inside(IFragmentContainer container) {
        fragmentContainer = container;
        return this;
    }

    public LoginWorkflowBuilder redirectToActivity(Class activity) {
        redirectActivityClass = activity;
        return this;
    }

    public LoginWorkflowBuilder forThe(ProductType productId) {
        // Time selects TimeProductDelegate; every other value, including null, falls back to
        // OpenProductDelegate.
        productDelegate = productId == ProductType.Time ? new TimeProductDelegate() : new OpenProductDelegate();
        return this;
    }

    /**
     * Must precede attach, because the log is captured into the workflow and its steps when they
     * are built.
     */
    public LoginWorkflowBuilder logs(ILog logs) {
        log = logs;
        return this;
    }

    public LoginWorkflowBuilder over(INetworkService service) {
        networkService = service;
        return this;
    }

    /**
     * These step setters store caller-provided steps that createLoginWorkflow hands to the
     * workflow unchanged; any left unset are passed as null.
     */
    public LoginWorkflowBuilder withCountEnvironmentsStep(IWorkflowStep step) {
        countEnvironmentsStep = step;
        return this;
    }

    public LoginWorkflowBuilder withVerifySchemaStep(IWorkflowStep step) {
        verifySchemaStep = step;
        return this;
    }

    public LoginWorkflowBuilder withEnvironmentsPreparationStep(IWorkflowStep step) {
        environmentsPreparationStep = step;
        return this;
    }

    public LoginWorkflowBuilder withEnvironmentApplymentStep(IWorkflowStep step) {
        environmentApplymentStep = step;
        return this;
    }

    public LoginWorkflowBuilder withServerValidationStep(IWorkflowStep step) {
        serverValidation = step;
        return this;
    }

    public LoginWorkflowBuilder withEventLogsStep(IWorkflowStep step) {
        eventLogsStep = step;
        return this;
    }
    
    public LoginWorkflowBuilder withRegistrationStep(IWorkflowStep step) {
        registrationStep = step;
        return this;
    }

    public LoginWorkflowBuilder withResetPasswordStep(IWorkflowStep step) {
        resetPasswordStep = step;
        return this;
    }

    /**
     * Passed to the settings fragment, and read only when a new workflow is built.
     */
    public LoginWorkflowBuilder appVersion(String version) {
        applicationVersion = version;
        return this;
    }

    /**
     * The callback is attached to both new and reused workflows, so each attach rebinds results to
     * the current caller.
     */
    public LoginWorkflowBuilder doOnFinish(IBundleResultCallback callback) {
        resultCallback = callback;
        return this;
    }

    /**
     * Looks up a WorkflowFragment under the same tag that createLoginWorkflow registers it with,
     * so a workflow left in the container by an earlier attach is found again.
     */
    public ILoginWorkflow attach() {
        WorkflowFragment fragment = (WorkflowFragment)fragmentContainer.get(WorkflowFragment.class.toString());
        if (fragment == null) {
            return createLoginWorkflow();
        } else {
            // The cast relies on the stored workflow being a StandardLoginWorkflow, which is what
            // createLoginWorkflow stores.
            StandardLoginWorkflow workflow = (StandardLoginWorkflow) fragment.getWorkflow();
            // A fragment without a workflow is logged, and a new workflow is then built as if none
            // existed.
            if (workflow == null) {
                log.info("Fragment container contains Workflow fragment that does not contain forkflow.");
                return createLoginWorkflow();
            } else {
                // Only the container and the callback are refreshed on reuse. Steps built earlier
                // are kept, so other builder settings have no effect on a reused workflow.
                fragment.setFragmentContainer(fragmentContainer);
                workflow.attach(resultCallback);
                return workflow;
            }
        }
    }

    private ILoginWorkflow createLoginWorkflow() {
        // Fragment-based steps show their views through the new fragment's own container. The
        // outer container supplies the context and hosts the fragment itself.
        WorkflowFragment fragment = new WorkflowFragment();
        FragmentViewManager fragmentViewManager = new FragmentViewManager(fragment.getFragmentContainer());

        StandardLoginWorkflow workflow = new StandardLoginWorkflow(log);
        workflow.attach(resultCallback);

        // Each step gets its own BundleBuilder instance rather than sharing one.
        workflow.setEmailStep(new EmailStep(createEmailFragment(),
                fragmentViewManager,
                new StandardEmailValidator(),
                new BundleBuilder()));

        // Loading and parsing environments are separate steps, and the directory request is
        // wrapped in AsyncWorkflowStep.
        workflow.setLoadEnvironmentsStep(new AsyncWorkflowStep(new TelvofenDomainDirectoryRequest(networkService, new BundleBuilder())));
        workflow.setParseEnvironmentsStep(new ParseEnvironmentsStep(new BundleBuilder(), log));

        // Caller-supplied steps go in unchanged, as null if the matching with-setter was never
        // called.
        workflow.setEnvironmentsPreparationStep(environmentsPreparationStep);
        workflow.setEnvironmentsCountStep(countEnvironmentsStep);
        workflow.setEnvironmentsStep(new FragmentWorkflowStep(fragment.getFragmentContainer(), createEnvironmentsFragment()));
        workflow.setVerifySchemaStep(verifySchemaStep);
        workflow.setSchemaErrorPopupStep(new FragmentWorkflowStep(fragment.getFragmentContainer(), new SchemaErrorDialogFragment()));
        workflow.setApplyEnvironmentStep(environmentApplymentStep);

        // The validator, back action and logo provider all come from the product delegate, so
        // forThe shapes how credentials are checked and displayed.
        ICredentialsValidator credentialsValidator = productDelegate.createCredentialsValidator();

        CredentialsStep credentialsStep = new CredentialsStep(
                createCredentialsFragment(),
                fragmentViewManager,
                credentialsValidator,
                new HintUsernameResolver(),
                new BundleBuilder(),
                productDelegate.getCredentialsStepBackAction(),
                productDelegate.getLogoProvider()
        );

        // Wrapped in BackButtonWrapperStep, keyed by the CredentialsFragment class-name tag.
        workflow.setCredentialStep(new BackButtonWrapperStep(credentialsStep,
                fragment.getFragmentContainer(),
                CredentialsFragment.class.toString()));

        workflow.setSettingsStep(new FragmentWorkflowStep(fragment.getFragmentContainer(), createLoginSettingsFragment()));
        workflow.setPopupMessageStep(new FragmentWorkflowStep(fragment.getFragmentContainer(), new PopupMessageFragment()));
        workflow.setServerValidationStep(serverValidation);
        workflow.setEventLogsStep(eventLogsStep);
        workflow.setRegistrationStep(registrationStep);
        workflow.setResetPasswordStep(resetPasswordStep);

        workflow.setOauthRegistrationStep(new FragmentWorkflowStep(fragment.getFragmentContainer(), createOauthRegisterFragment()));
        // The token fetch runs asynchronously over the network service, with parsing done by the
        // separate step set next.
        workflow.setGetOauthTokenStep(new AsyncWorkflowStep(new GetOAuth2TokenStep(networkService, log, new BundleBuilder())));
        workflow.setParseOauthTokenStep(new ParseOAuthAccessStep(new BundleBuilder(), log));

        workflow.setOpenIdRegistrationStep(new FilterById(createOpenIdLoginStep(), log,
                "from-openid-registration-step"));

        // Uses the outer container's context rather than that of the workflow fragment.
        workflow.setLogOutOpenIdStep(new LogOutOpenIdStep(fragmentContainer.getContext(), log));

        // The fragment is registered under the tag that attach searches for, then given the
        // workflow and the container. Without this registration, every attach would build a fresh
        // workflow.
        fragmentContainer.add(fragment,WorkflowFragment.class.toString());
        fragment.setWorkflow(workflow);
        fragment.setFragmentContainer(fragmentContainer);
        return workflow;
    }

    /**
     * Each fragment factory applies the product theme, reading themeId again for every fragment.
     */
    private EmailFragment createEmailFragment() {
        EmailFragment fragment = new EmailFragment();
        fragment.setTheme(productDelegate.themeId());
        return fragment;
    }

    private OAuthRegistrationFragment createOauthRegisterFragment() {
        OAuthRegistrationFragment fragment = new OAuthRegistrationFragment();
        fragment.setTheme(productDelegate.themeId());
        // The OAuth registration screen reuses the credentials step back action, so both screens
        // back out the same way.
        fragment.setOnBackAction(productDelegate.getCredentialsStepBackAction());
        return fragment;
    }

    /**
     * Builds the OpenID login step and wraps it in ViewPresenterLoader together with the same
     * themed loading fragment the step receives.
     */
    private IWorkflowStep createOpenIdLoginStep() {
        LoadingFragment loading = new LoadingFragment();
        loading.setTheme(productDelegate.themeId());

        // The invoker gets the outer container's context, the redirect activity, its own username
        // resolver and the adHocSignIn flag.
        OpenIdAuthenticationInvoker invoker = new OpenIdAuthenticationInvoker(
                fragmentContainer.getContext(), redirectActivityClass, new HintUsernameResolver(), adHocSignIn);

        OpenIdRegistrationStep step = new OpenIdRegistrationStep(loading, invoker,
                new OpenIdResponseHandler(), log, new BundleBuilder());
        return new ViewPresenterLoader(step, fragmentContainer, loading);
    }

    /**
     * Returned as ICredentialsView, the type that CredentialsStep takes.
     */
    private ICredentialsView createCredentialsFragment() {
        CredentialsFragment fragment = new CredentialsFragment();
        fragment.setTheme(productDelegate.themeId());
        return fragment;
    }

    private LoginSettingsFragment createLoginSettingsFragment() {
        LoginSettingsFragment settingsFragment = new LoginSettingsFragment();
        settingsFragment.setTheme(productDelegate.themeId());
        // applicationVersion is null if appVersion was never called; it is passed through as-is.
        settingsFragment.setApplicationVersion(applicationVersion);
        settingsFragment.setApplicationName(productDelegate.onPremApplicationName());
        return settingsFragment;
    }

    private SelectEnvironmentFragment createEnvironmentsFragment() {
        SelectEnvironmentFragment fragment = new SelectEnvironmentFragment();
        fragment.setTheme(productDelegate.themeId());

        return fragment;
    }

}
