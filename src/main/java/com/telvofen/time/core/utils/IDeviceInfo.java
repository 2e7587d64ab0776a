/*
 * Declares device queries: an id and its generation, fingerprint state, dual-panel layout, type,
 * description, real-device check and network availability.
 */
package com.telvofen.time.core.utils;

import android.content.Context;

import com.telvofen.time.core.entity.FingerprintState;

public interface IDeviceInfo {
    // Returns the unique device id.
    String getDeviceId();

    void generateDeviceId();

    FingerprintState getFingerprintState();

    boolean isDualPanel();

    String getDeviceType();

    boolean isRealDevice();

    String  getDeviceDescription();

    boolean isNetworkAvailable(Context context);
}
