/*
 * OpenID Connect settings: the base endpoint and client fields plus a scope.
 */
package com.telvofen.common.login.Entities;

public class OpenIdConnectConfig extends BaseOAuthConfig {
    public String scope;
}
