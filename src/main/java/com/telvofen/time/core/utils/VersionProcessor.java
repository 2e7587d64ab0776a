/*
 * Parses a dotted version string into major, minor, maintenance and build numbers, setting missing
 * trailing parts to 0: "2.5" gives 2, 5, 0, 0. Parts past the fourth are ignored, and a
 * non-numeric or empty part makes Integer.parseInt throw NumberFormatException.
 */
package com.telvofen.time.core.utils;

import com.telvofen.time.core.entity.Version;

public class VersionProcessor {
  public Version parseVersion(String version) {
    Version parsedVersion = new Version();
    String[] parts = version.split("\\.");

    parsedVersion.major = 1 <= parts.length ? Integer.parseInt(parts[0]) : 0;
    parsedVersion.minor = 2 <= parts.length ? Integer.parseInt(parts[1]) : 0;
    parsedVersion.maintenance = 3 <= parts.length ? Integer.parseInt(parts[2]) : 0;
    parsedVersion.build = 4 <= parts.length ? Integer.parseInt(parts[3]) : 0;

    return parsedVersion;
  }
}
