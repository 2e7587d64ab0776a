/*
 * Carries an authorization failure's code, description and category; NONE, the default type, means
 * no error.
 */
package com.telvofen.common.login.OAuthOpenIdAuthentication;

public class AuthenticationError {
    public String error;
    public String errorDescription;
    public ErrorType type = ErrorType.NONE;

    public enum ErrorType {
        NONE,
        USER_CANCEL_FLOW,
        INVALID_ID_TOKEN,
        AUTHORIZATION_ERROR;
    }
}
