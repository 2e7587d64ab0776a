/*
 * Tells HttpTransport whether to keep the default HTTPS hostname verification.
 */
package com.telvofen.time.web;

public interface IHostnameVerificationConfig {
    boolean hostnameVerificationEnabled();
}
