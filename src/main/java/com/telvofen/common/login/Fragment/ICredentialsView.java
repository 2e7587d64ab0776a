/*
 * Contract for the username-and-password screen. The caller toggles loading, the logo,
 * forgot-password availability and input validity, and registers listeners keyed by Action; each
 * listener receives the entered username and password.
 */
package com.telvofen.common.login.Fragment;

public interface ICredentialsView extends IView {
    enum Action {
        ForgotPassword,
        ValidateInput,
        SignIn,
        Back
    }


     interface ActionListener {
        void triggered(String username, String password);
    }

    boolean loading();
    void startLoading();
    void stopLoading();
    void setCustomLogo(int resourceId);
    void setForgotPasswordAvailable(boolean available);
    void reset(String usernameFromPreferences);
    void setValidInput(boolean isValid);
    void setListener(Action action, ActionListener listener);
}
