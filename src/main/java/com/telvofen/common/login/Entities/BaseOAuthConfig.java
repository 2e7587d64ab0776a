/*
 * Serializable endpoint and client settings shared by the IDM, OAuth2 and OpenID Connect
 * configuration subclasses.
 */
package com.telvofen.common.login.Entities;

import java.io.Serializable;

public class BaseOAuthConfig implements Serializable {
    public String authorize_url;
    public String token_url;
    public String client_id;
    public String redirect_uri;
    public String logout_url;
}
