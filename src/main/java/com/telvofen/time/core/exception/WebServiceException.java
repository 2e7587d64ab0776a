/*
 * A checked exception that can record a numeric status code and an InputStream of error content
 * alongside its message.
 */
package com.telvofen.time.core.exception;

import java.io.InputStream;

public class WebServiceException extends Exception {

    private static final long serialVersionUID = 1752962307421102341L;

    private int statusCode;

    private InputStream errorStream;

    public WebServiceException(String message, int errorCode) {
        // Example: the message "Not found" with code 404 yields "Not found. Status code: 404".
        super(message + ". Status code: " + errorCode);
        statusCode = errorCode;
    }

    /**
     * Cause-only construction leaves statusCode at 0 and errorStream null, so callers cannot tell
     * it apart from a real zero code.
     */
    public WebServiceException(Throwable throwable) {
        super(throwable);
    }

    public WebServiceException(String message, int errorCode, InputStream stream){
        this (message, errorCode);
        errorStream = stream;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public InputStream getErrorStream() {
        return errorStream;
    }
}
