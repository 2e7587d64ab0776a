/*
 * Serializable holder for an access token and an ID token.
 */
package com.telvofen.common.login.Entities;

import java.io.Serializable;

public class OAuthAccessData implements Serializable {
    public String access_token;
    public String id_token;
}
