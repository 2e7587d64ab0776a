/*
 * A checked exception for connection failures that offers the four standard Exception
 * constructors: empty, message, cause, and message with cause. NoConnectionException extends it.
 */
package com.telvofen.time.core.exception;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = 3150531015001074384L;

    public ConnectionException() {
        super();
    }

    public ConnectionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ConnectionException(String detailMessage) {
        super(detailMessage);
    }

    public ConnectionException(Throwable throwable) {
        super(throwable);
    }
}
