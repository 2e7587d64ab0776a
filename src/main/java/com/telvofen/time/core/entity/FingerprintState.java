/*
 * Three fingerprint states: not supported, none present, and ready; the ordinals follow the
 * declaration order.
 */
package com.telvofen.time.core.entity;

public enum FingerprintState {
    NOT_SUPPORTED,
    NO_FINGERPRINTS,
    READY
}
