/*
 * Drives the email entry screen. The constructor binds four view actions to handlers that validate
 * input, emit settings or next bundles, or resend a next bundle for environment selection. execute
 * reads the incoming bundle to restore the cached environment, a prefilled email and the
 * back-from-SSO flag. It then reacts to the bundle's action by showing the view, requesting
 * permissions, stopping the spinner, resubmitting or popping back. Handlers and the permission
 * callback emit through the shared bundleBuilder to every registered callback, and two fields
 * carry state from execute to the environment selection handler.
 */
package com.telvofen.common.login.Steps;

import com.telvofen.common.login.Fragment.IEmailView;
import com.telvofen.common.login.Fragment.IViewManager;
import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Validator.IEmailValidator;
import com.telvofen.common.login.Validator.ValidationResult;

import java.util.ArrayList;
import java.util.List;

public class EmailStep implements IWorkflowStep {

    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    private final IEmailView view;
    private final IViewManager viewManager;
    /**
     * Kept from the last bundle that carried cached-environment; a bundle without that key leaves
     * the old value in place.
     */
    private String cachedEnvironment;
    /**
     * Overwritten on every execute; goToEnvironmentSelectionHandler emits nothing while it is
     * false.
     */
    private boolean backFromSsoScreen = false;
    private final IEmailValidator validator;
    private final IBundleBuilder bundleBuilder;

    public EmailStep(IEmailView view, IViewManager viewManager, IEmailValidator validator, IBundleBuilder bundleBuilder) {
        this.view = view;
        this.viewManager = viewManager;
        this.validator = validator;
        this.bundleBuilder = bundleBuilder;

        // The handlers are field initializers, so they already exist when the constructor body
        // registers them here.
        view.setListener(IEmailView.Action.ValidateInput, validateInputHandler);
        view.setListener(IEmailView.Action.Settings, settingsHandler);
        view.setListener(IEmailView.Action.Next, nextHandler);
        view.setListener(IEmailView.Action.NextToEnvironmentSelection, goToEnvironmentSelectionHandler);
    }

    public void execute(IResultBundle bundle) {
        // argNum counts keys this method does not recognize: each recognized key that is present
        // subtracts one, and the view is shown only when none remain. Example: a bundle holding
        // only user-email and cached-environment gives 2 - 1 - 1 = 0, so the view appears; one
        // that also holds action stays at 1.
        int argNum = bundle.keys().size();

        String cachedEnvironment = bundle.getString("cached-environment");
        if(cachedEnvironment != null) {
            this.cachedEnvironment = cachedEnvironment;
            argNum--;
        }

        String userEmail = bundle.getString("user-email");
        if(userEmail != null) {
            view.setInitialValue(userEmail);
            argNum--;
        }

        boolean backFromSsoScreen = bundle.getBoolean("back-from-sso-screen");
        this.backFromSsoScreen = backFromSsoScreen;
        if(backFromSsoScreen) {
            argNum--;
        }

        if(argNum == 0) {
            viewManager.show(view);
        }

        // A permissions action shows the view itself, because the action key keeps argNum above
        // zero, then starts a first, non-retry request.
        if("permissions".equals(bundle.getString("action")))
        {
            viewManager.show(view);
            performPermissionRequest(bundle, false, false);
        }

        // A retry whose value is a String[] is a permission retry; returning here keeps the plain
        // retry branch below from resending it as an email.
        if("retry".equals(bundle.getString("action")) && (bundle.get("value") instanceof String[]))
        {
            performPermissionRequest(bundle, true, bundle.getBoolean("do-not-ask-again"));
            return;
        }

        if("finish".equals(bundle.getString("action"))) {
            view.stopLoading();
        }

        // Any other retry resubmits the string value as if Next were pressed, which starts loading
        // again.
        if ("retry".equals(bundle.getString("action"))) {
            nextHandler.triggered(bundle.getString("value"));
        }

        if ("move-back".equals(bundle.getString("action"))) {
            // Pops back to this view, using its class name as the tag.
            viewManager.popTo(view.getClass().toString());
        }
    }

    public void addResultCallback(IBundleResultCallback callback) {
        this.resultCallbacks.add(callback);
    }

    private final IEmailView.ActionListener validateInputHandler = new IEmailView.ActionListener() {
        @Override
        public void triggered(String value) {
            // With no validator every input counts as valid.
            boolean isValid = validator == null || validator.validate(value).result == ValidationResult.Result.Valid;
            view.setValidInput(isValid);
        }
    };

    private final IEmailView.ActionListener settingsHandler = new IEmailView.ActionListener() {
        @Override
        public void triggered(String value) {
            bundleBuilder.withSuccess().withAction("settings")
                    .emit(resultCallbacks);
        }
    };

    private final IEmailView.ActionListener nextHandler = new IEmailView.ActionListener() {
        @Override
        public void triggered(String value) {
            view.startLoading();

            bundleBuilder.withSuccess().withAction("next")
                    .withValue(value)
                    .emit(resultCallbacks);
        }
    };

    private final IEmailView.ActionListener goToEnvironmentSelectionHandler = new IEmailView.ActionListener() {
        @Override
        public void triggered(String value) {
            // Only active after returning from the SSO screen; the next bundle then carries the
            // flag and the cached environment forward.
            if(!backFromSsoScreen) {
                return;
            }

            view.startLoading();

            bundleBuilder.withSuccess().withAction("next")
                    .withValue(value)
                    .with("back-from-sso-screen", true)
                    .with("cached-environment", cachedEnvironment)
                    .emit(resultCallbacks);
        }
    };

    private void performPermissionRequest(final IResultBundle bundle, boolean retry, boolean firstTime)
    {
        // The retry flag and the do-not-ask-again value from execute are passed straight to the
        // view's request call.
        view.requestPermissions((String[])bundle.get("value"), new IEmailView.IPermissionRequestListener() {
            @Override
            public void permissionRequestResult(String[] permissions, boolean permanentlyDenied) {
                // Nothing is emitted when the result lists no permissions. Otherwise an error
                // bundle with a consent message goes out, and its single extra action is labelled
                // Open Settings when permission was permanently denied and Grant otherwise. Either
                // action carries a retry bundle based on the original one, tagged with previous
                // step email and with do-not-ask-again set to match.
                if (permissions.length > 0) {
                    bundleBuilder.withError()
                            .withValue(view.getPermissionConsentRequiredMessage(permanentlyDenied))
                            .with("allow-ignore", false);


                    if (permanentlyDenied) {
                        bundleBuilder.withAdditionalAction("Open Settings", "retry", new BundleBuilder()
                                .withPreviousStep("email")
                                .basedOn(bundle)
                                .with("do-not-ask-again", true)
                                .build());
                    } else {
                        bundleBuilder.withAdditionalAction("Grant", "retry", new BundleBuilder()
                                .withPreviousStep("email")
                                .basedOn(bundle)
                                .with("do-not-ask-again", false)
                                .build());
                    }
                    // Emitted only after the extra action is attached, because every call above
                    // configures the same shared bundleBuilder.
                    bundleBuilder.emit(resultCallbacks);
                }
            }
        }, retry, firstTime);
    }


}
