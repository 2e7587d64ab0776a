/*
 * A contract for three build-time values: a hostname-verification flag, a server URL and a version
 * suffix.
 */
package com.telvofen.time.core.config;

public interface IBuildConfig {
    Boolean hostnameVerificationEnabled();
    String cloudServerURL();
    String versionSuffix();
}
