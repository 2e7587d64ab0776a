package com.telvofen.common.login.Utils;

/**
 * The login library's text helpers: those of the app's core TextUtils, plus isNotEmpty.
 */
public class TextUtils extends com.telvofen.time.core.utils.TextUtils {
    /**
     * The plain negation of the inherited isEmpty.
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
