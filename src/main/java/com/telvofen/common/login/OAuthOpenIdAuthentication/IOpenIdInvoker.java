/*
 * Declares the two sign-in steps: starting a browser authorization request for an environment and
 * user, then exchanging an authorization code for tokens delivered to a callback.
 */
package com.telvofen.common.login.OAuthOpenIdAuthentication;

import com.telvofen.common.login.Entities.BaseOAuthConfig;
import com.telvofen.common.login.Entities.Environment;

public interface IOpenIdInvoker {
    void invokeRegistration(final Environment environment, final String userName);
    void invokeToken(BaseOAuthConfig config, String autorization_code, String codeVerifier, final TokenCallback callback);

    interface TokenCallback {
        void tokenReceived(Token token, Exception ex);
    }
}
