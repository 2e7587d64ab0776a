/*
 * Values an Environment's username_hint can take: none, name or email.
 */
package com.telvofen.common.login.Entities;

public enum UsernameHint {
    none,
    name,
    email
}
