/*
 * Outcome callbacks for a server availability check; success carries the extracted version text.
 */
package com.telvofen.time.server;

public interface ServerAvailabilityListener {
    void success(String version);

    void urlIsNotValid();

    void serverIsNotSupported();

    void error(String errorMessage);

    void networkIsCurrentlyUnavailable();

    void cantConnectToServer();
}
