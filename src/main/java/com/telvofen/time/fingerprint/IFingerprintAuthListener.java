/*
 * Callback told onSuccess on a match, or onError with a kind and message (null when unrecognised).
 */
package com.telvofen.time.fingerprint;

public interface IFingerprintAuthListener {
    public void onError(FingerprintError error, String errorMessage);

    public void onSuccess();
}
