/*
 * Parses the major.minor part of a server version string and checks it against a supported range.
 */
package com.telvofen.time.core.utils;

public class ClientValidator {

	private float mVersion;

	public ClientValidator(String serverVersion) {
		if(android.text.TextUtils.isEmpty(serverVersion)) {
			mVersion = 0;
		}
		try {
			String [] ver = serverVersion.split("\\."); //split string into major version, minor version and build number
			String fullVerStr = ver[0] + '.' + ver[1];
			// For example "3.2.117" becomes the float 3.2; null, empty, single-part or non-numeric
			// input ends in the catch and gives 0.
			mVersion = Float.valueOf(fullVerStr);
		} catch (Exception e) {
			mVersion = 0;
		}
	}

	public boolean isSupportedClient(float minimalVersion, float maximalVersion) {
		// Both bounds are inclusive.
		boolean isSupported = minimalVersion <= mVersion && maximalVersion >= mVersion;
		return isSupported;
	}
}
