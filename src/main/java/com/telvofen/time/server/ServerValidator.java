/*
 * Extracts a version from a plug-in banner and compares it with a minimum. The constructor keeps a
 * version only for text that starts with one of two prefixes and ends with a period; otherwise,
 * including for null or empty text, it stays null. isValid reports whether a version was found,
 * and isSupported compares the first three dot-separated parts numerically.
 */
package com.telvofen.time.server;

import android.text.TextUtils;

import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.utils.ExceptionHandler;

import org.apache.log4j.Logger;

public class ServerValidator {
    private static final Logger LOG = Logger.getLogger(ServerValidator.class.getSimpleName(),
            TelvoFenLoggerFactory.getInstance());
    /**
     * Prefixes match exactly, including case and the trailing space.
     */
    private static final String PLUGIN_TEMPLATE_1 = "Android Client plug-in version: ";
    private static final String PLUGIN_TEMPLATE_2 = "Mobile Client plug-in version: ";
    /**
     * Holds the oldest supported major, minor and patch parts, one digit each.
     */
    private final int LAST_SUPPORTED_VERSION = 611;
    private String mVersion;

    public ServerValidator(final String stringVersion) {
        if (!TextUtils.isEmpty(stringVersion)) {
            if ((stringVersion.startsWith(PLUGIN_TEMPLATE_1) || stringVersion.startsWith(PLUGIN_TEMPLATE_2)) && stringVersion.endsWith(".")) {
                // Since the text ends with a period, the last period is the final one. "Mobile
                // Client plug-in version: 6.2.0." yields "6.2.0".
                mVersion = stringVersion.substring(stringVersion.lastIndexOf(" ") + 1, stringVersion.lastIndexOf("."));
            }
        }
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mVersion);
    }

    public boolean isSupported() {
        if (TextUtils.isEmpty(mVersion)) {
            return false;
        } else {
            String[] versionParts = mVersion.split("\\.");
            if (versionParts.length >= 3) {
                try {
                    // Parts are compared in order as numbers: "6.1.1" passes, "5.12.0" does not,
                    // and "6.10.0" and "10.0.0" pass.
                    int[] minimum = {LAST_SUPPORTED_VERSION / 100, LAST_SUPPORTED_VERSION / 10 % 10,
                            LAST_SUPPORTED_VERSION % 10};
                    // 611 splits into {6, 1, 1}. The first differing part decides, and three equal
                    // parts count as supported.
                    for (int i = 0; i < minimum.length; i++) {
                        int part = Integer.parseInt(versionParts[i]);
                        if (part != minimum[i]) {
                            return part > minimum[i];
                        }
                    }
                    return true;
                } catch (Exception exception) {
                    ExceptionHandler.handleExceptionWithRuntime(LOG, exception);
                    return false;
                }
            }
            return false;
        }
    }

    public String getVersion() {
        return mVersion;
    }
}
