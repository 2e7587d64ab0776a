/*
 * Serializable pair of ID and refresh token strings, filled through the constructor or by setting
 * the public fields.
 */
package com.telvofen.common.login.OAuthOpenIdAuthentication;

import java.io.Serializable;

public class Token implements Serializable {
    public String IdToken;
    public String RefreshToken;

    public Token(String idToken, String accessToken, String refreshToken) {
        this.IdToken = idToken;
        this.RefreshToken = refreshToken;
    }

    public Token() {

}

}
