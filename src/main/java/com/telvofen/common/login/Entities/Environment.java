/*
 * Serializable description of one sign-in target: its server, database alias, authentication type
 * with per-type config, and username hint. Equality and hashing use only name, server_url,
 * db_alias, auth_type, username_hint and email_login. Environments that differ only in
 * applicationName or config objects therefore compare equal.
 */
package com.telvofen.common.login.Entities;

import java.io.Serializable;
import java.util.Objects;

public class Environment implements Serializable {

    public String name;
    public String server_url;
    public String db_alias;
    public AuthenticationType auth_type;
    public UsernameHint username_hint;
    public boolean email_login;
    public String applicationName;
    public IDMConfig idm_config;
    public OAuth2Config oauth_config;
    public OpenIdConnectConfig openidconnect_config;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || Environment.class != obj.getClass()) {
            return false;
        }

        Environment other = (Environment) obj;
        // server_url is dereferenced directly, so it must be non-null on this side, while name and
        // db_alias may be null.
        return !(this.email_login != other.email_login || !Objects.equals(this.name, other.name)
                || !this.server_url.equals(other.server_url)
                || !Objects.equals(this.db_alias, other.db_alias)
                || this.auth_type != other.auth_type || this.username_hint != other.username_hint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.server_url, this.db_alias, this.auth_type, this.username_hint,
                this.email_login);
    }
}
