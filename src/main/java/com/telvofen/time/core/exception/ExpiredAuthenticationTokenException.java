/*
 * A WebServiceException carrying a message and a status code; the parent constructor appends the
 * code to the message.
 */
package com.telvofen.time.core.exception;

public class ExpiredAuthenticationTokenException extends WebServiceException {

    private static final long serialVersionUID = -5841547764679841226L;

    public ExpiredAuthenticationTokenException(String message, int code) {
        super(message, code);
    }
}
