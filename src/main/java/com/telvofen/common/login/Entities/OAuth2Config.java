/*
 * OAuth2 settings adding client secret, resource and scope to the base fields.
 */
package com.telvofen.common.login.Entities;

public class OAuth2Config extends BaseOAuthConfig {

    public String client_secret;
    public String resource;
    public String scope;
}
