/*
 * Immutable pair of an ID token and a refresh token.
 */
package com.telvofen.time.web;

public class Token 
{
	public final String IdToken;
	public final String RefreshToken;

    public Token(String idToken, String refreshToken) 
    {
        this.IdToken = idToken;
        this.RefreshToken = refreshToken;
    }
}
