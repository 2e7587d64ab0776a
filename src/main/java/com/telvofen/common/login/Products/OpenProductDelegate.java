/*
 * Configures the login flow for the Open product with its own theme, a LoginCredentialsValidator,
 * an OpenLogoProvider and an empty on-prem application name.
 */
package com.telvofen.common.login.Products;

import com.telvofen.common.login.R;
import com.telvofen.common.login.Utils.Logo.ILogoProvider;
import com.telvofen.common.login.Utils.Logo.OpenLogoProvider;
import com.telvofen.common.login.Validator.ICredentialsValidator;
import com.telvofen.common.login.Validator.LoginCredentialsValidator;

public class OpenProductDelegate implements IProductDelegate {

    private boolean isAdHoc = false;

    @Override
    public int themeId() {
        return R.style.Theme_Telvofen_Open;
    }

    @Override
    public ICredentialsValidator createCredentialsValidator() {
        // A new validator is created on each call.
        return new LoginCredentialsValidator();
    }

    @Override
    public String getCredentialsStepBackAction() {
        // Returns "cancel" when isAdHoc is set, otherwise "back"; isAdHoc starts false.
        return isAdHoc ? "cancel" : "back";
    }

    @Override
    public ILogoProvider getLogoProvider() {
        return new OpenLogoProvider();
    }

    @Override
    public String onPremApplicationName() {
        // An empty string here, unlike the Time product's named application.
        return "";
    }
}
