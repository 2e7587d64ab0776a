package com.telvofen.time.utils;

import com.telvofen.common.login.Utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * String helpers for the app's web and export code.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Joins the parts of a multi-part header with ';'.
     */
    public static String join(List<String> parts) {
        // An empty list gives an empty string, and a single part comes back without a separator.
        return android.text.TextUtils.join(";", parts);
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String readAll(InputStream stream) throws IOException {
        return StreamUtils.readAll(stream);
    }
}
