/*
 * Checked exception for a JWT that could not be decoded, optionally carrying the underlying cause.
 */
package com.telvofen.common.login.Exceptions;

public class JWTDecodeException extends Exception {
    public JWTDecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public JWTDecodeException(String message) {
        super(message);
    }
}
