package com.telvofen.time.core.platform;

/**
 * Reports device fingerprint state so callers can decide whether fingerprint login can be offered.
 */
public interface IFingerprintStatusProvider {

	/**
	 * @return Indicates whether at least one fingerprint is enrolled on this device.
	 */
	boolean hasEnrolledFingerprints();

	/**
	 * @return Whether the device contains a fingerprint sensor.
	 */
	boolean isHardwareDetected();
}
