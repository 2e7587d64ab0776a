/*
 * Declares how an implementation reports its version and application name.
 */
package com.telvofen.time.core.utils;

public interface IApplicationInfo {
    String version();
    String applicationName();
}
