/*
 * Wraps a cause as a WebServiceException whose status code stays at zero.
 */
package com.telvofen.time.core.exception;

public class ContactsSyncException extends WebServiceException {
    public ContactsSyncException(Throwable cause){
        super(cause);
    }
}
