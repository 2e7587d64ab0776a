/*
 * Pairs an ID token, initially empty, with an error record defaulting to NONE.
 */
package com.telvofen.common.login.OAuthOpenIdAuthentication;

public class AuthorizationResponse {
    public String idToken = "";
    public AuthenticationError authenticationError = new AuthenticationError();

    /**
     * True only with a non-empty token and no error.
     */
    public boolean isValid(){
        return !idToken.isEmpty() && authenticationError.type == AuthenticationError.ErrorType.NONE;
    }

    public boolean hasError(){
        return authenticationError.type != AuthenticationError.ErrorType.NONE;
    }
}
