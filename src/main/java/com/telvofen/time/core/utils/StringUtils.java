package com.telvofen.time.core.utils;

import java.text.MessageFormat;

/**
 * Utility class for strings.
 * 
 */
public class StringUtils {

    /**
     * Replaces any variables in a string with values that are passed in,
     * based on position.
     * 
     * <p>
     * Example:
     * <code>StringUtils.format("{0} is dead, but {1} is alive! {0} {2}",
     * "ASP", "ASP.NET");</code>
     * </p>
     * <p>
     * produces
     * </p>
     * <p>
     * <code>ASP is dead, but ASP.NET is alive! ASP {2}</code>
     * </p>
     * 
     * @param string
     *            String that has values needing replacement.
     * @param args
     *            Array of values to use in replacement.
     * @return A formatted string.
     */
    public static final String format(String string, Object... args) {
        // MessageFormat treats single quotes as escapes and formats numbers by locale, so "it's
        // {0}" loses its apostrophe and 1000 can come out as "1,000".
        return new MessageFormat(string).format(args);
    }

}
