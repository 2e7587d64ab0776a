/*
 * Strategy interface that lets each product customize the login screens' styling, credential
 * checking and navigation labels.
 */
package com.telvofen.common.login.Products;

import com.telvofen.common.login.Utils.Logo.ILogoProvider;
import com.telvofen.common.login.Validator.ICredentialsValidator;

public interface IProductDelegate {

        /**
         * Returns an Android style resource id.
         */
        int themeId();

        ICredentialsValidator createCredentialsValidator();

        String getCredentialsStepBackAction();

        ILogoProvider getLogoProvider();

        String onPremApplicationName();
}
