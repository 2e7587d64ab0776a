/*
 * Unchecked exception whose every instance carries the fixed MESSAGE text, optionally wrapping a
 * cause; FingerprintAuthentication throws it while preparing the cipher key.
 */
package com.telvofen.time.fingerprint;

public class FailedGenerateSecretKeyException extends RuntimeException {

    public static final String MESSAGE = "Failed to generate secrete key for authentication.";

    private static final long serialVersionUID = -4140478498913079584L;

    public FailedGenerateSecretKeyException() {
        super(MESSAGE);
    }

    public FailedGenerateSecretKeyException(Throwable throwable) {
        super(MESSAGE, throwable);
    }
}
