/*
 * Failure kinds passed to onError; only NON_RECOVERABLE_ERROR follows a stopped scan.
 */
package com.telvofen.time.fingerprint;

public enum FingerprintError {
    RECOVERABLE_ERROR,
    NON_RECOVERABLE_ERROR,
    CANNOT_RECOGNIZE_ERROR
}
