/*
 * A four-part version number, ordered field by field with major first and printed as
 * major.minor.maintenance.build.
 */
package com.telvofen.time.core.entity;

public class Version implements Comparable {

	public int major = 0;
	public int minor = 0;
	public int maintenance = 0;
	public int build = 0;

	@Override
	public int compareTo(Object another) {
		if (another == this) {
			return 0;
		}

		// The raw Comparable lets any Object in: a non-Version argument throws ClassCastException
		// here, and null fails at the first field access.
		Version object = (Version) another;

		if (major - object.major != 0) {
			return major - object.major;
		}

		if (minor - object.minor != 0) {
			return minor - object.minor;
		}

		if (maintenance - object.maintenance != 0) {
			return maintenance - object.maintenance;
		}

		if (build - object.build != 0) {
			return build - object.build;
		}

		return 0;
	}

	public String toString() {
		return major + "." + minor + "." + maintenance + "." + build;
	}
}
