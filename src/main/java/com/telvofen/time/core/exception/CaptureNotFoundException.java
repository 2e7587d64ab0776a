/*
 * A WebServiceException subtype that only wraps a cause, leaving the status code at zero and the
 * error stream null.
 */
package com.telvofen.time.core.exception;

public class CaptureNotFoundException extends WebServiceException {

    public CaptureNotFoundException(Throwable throwable) {
        super(throwable);
    }
}
