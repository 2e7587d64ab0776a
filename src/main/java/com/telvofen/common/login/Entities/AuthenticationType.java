/*
 * Authentication schemes that an Environment's auth_type field can take.
 */
package com.telvofen.common.login.Entities;

public enum AuthenticationType {
    idm,
    oauth2,
    basicauth,
    onpremise,
    openidconnect;
}
