/*
 * Contract for the email entry screen. It reports actions together with the typed email, shows
 * loading and input validity, and requests runtime permissions, reporting back through
 * IPermissionRequestListener with the permissions and whether they were granted.
 */
package com.telvofen.common.login.Fragment;

public interface IEmailView extends IView {
    enum Action {
        ValidateInput,
        Settings,
        Next,
        NextToEnvironmentSelection
    }

    interface ActionListener {
        void triggered(String email);
    }

    interface IPermissionRequestListener {
        void permissionRequestResult(String[] permissions, boolean granted);
    }

    void startLoading();
    void stopLoading();
    void setInitialValue(String email);
    void setValidInput(boolean isValid);
    void setListener(Action action, ActionListener listener);

    String getPermissionConsentRequiredMessage(boolean twoFactorLoginEnabled);
    void requestPermissions(String[] permissions, IPermissionRequestListener permissionRequestListener, boolean useUSPS, boolean twoFactorLoginEnabled);
}
