/*
 * Checked exception carrying a message that describes a failed connection.
 */
package com.telvofen.common.login.Network;

public class ConnectionError extends Exception {

    public ConnectionError(String message) {
        super(message);
    }

}
