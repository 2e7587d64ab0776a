/*
 * Signals that a capabilities update finished, whether data was stored or reset.
 */
package com.telvofen.time.server;

public interface ServerCapabilitiesListener {
    void updated();
}
