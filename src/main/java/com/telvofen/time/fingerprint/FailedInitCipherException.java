/*
 * Unchecked exception with the fixed MESSAGE that always wraps a cause; FingerprintAuthentication
 * throws it when loading the key or initialising the cipher fails.
 */
package com.telvofen.time.fingerprint;

public class FailedInitCipherException extends RuntimeException {

    public static final String MESSAGE = "Failed to generate cipher key for authentication.";

    private static final long serialVersionUID = -2448601386331309511L;

    public FailedInitCipherException(Throwable throwable) {
        super(MESSAGE, throwable);
    }
}
