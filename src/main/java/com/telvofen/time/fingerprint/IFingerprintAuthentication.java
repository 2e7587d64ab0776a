/*
 * Package-private contract to start, stop and query a fingerprint scanning session.
 */
package com.telvofen.time.fingerprint;

interface IFingerprintAuthentication {
    public void startListening();

    public void stopListening();

    boolean isScanning();
}
