/*
 * Checks a server URL in the background and reports to a listener.
 */
package com.telvofen.time.server;

public interface ServerAvailabilityHandler {
    void checkServer(String url, ServerAvailabilityListener listener, int requestToken);
}
