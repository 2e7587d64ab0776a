/*
 * Configures the login flow for the Time product with its theme, the CredentialsValidator, a fixed
 * "back" step-back action and the "time-mobile" on-prem application name.
 */
package com.telvofen.common.login.Products;

import com.telvofen.common.login.R;
import com.telvofen.common.login.Utils.Logo.ILogoProvider;
import com.telvofen.common.login.Validator.CredentialsValidator;
import com.telvofen.common.login.Validator.ICredentialsValidator;

public class TimeProductDelegate implements IProductDelegate {

    @Override
    public int themeId() {
        return R.style.Theme_Telvofen_Time;
    }

    @Override
    public ICredentialsValidator createCredentialsValidator() {
        return new CredentialsValidator();
    }

    @Override
    public String getCredentialsStepBackAction() {
        return "back";
    }

    @Override
    public ILogoProvider getLogoProvider() {
        // No logo provider for this product, so callers of getLogoProvider must handle null.
        return null;
    }

    @Override
    public String onPremApplicationName() {
        return "time-mobile";
    }
}
