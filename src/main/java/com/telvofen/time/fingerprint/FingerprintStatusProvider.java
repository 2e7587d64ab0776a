/*
 * Adapts FingerprintManagerCompat to IFingerprintStatusProvider. The manager is fetched once from
 * the context in the constructor. Each question is passed straight to it on every call, so the
 * answer reflects the device at that moment.
 */
package com.telvofen.time.fingerprint;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.telvofen.time.core.platform.IFingerprintStatusProvider;

/**
 * Answers the device's fingerprint state from the platform's fingerprint manager.
 */
public class FingerprintStatusProvider implements IFingerprintStatusProvider {

    private final FingerprintManagerCompat manager;

    public FingerprintStatusProvider(Context context) {
        manager = FingerprintManagerCompat.from(context);
    }

    @Override
    public boolean hasEnrolledFingerprints() {
        return manager.hasEnrolledFingerprints();
    }

    @Override
    public boolean isHardwareDetected() {
        return manager.isHardwareDetected();
    }
}
