/*
 * Converts arbitrary objects to int or String, returning a default instead of throwing.
 */
package com.telvofen.time.core.utils;

public final class ConversionUtils {

	public static final int toInt(Object value, int defaultValue) {
		try {
			// Parses toString(), so null, "4.5" or a number beyond int range yields defaultValue.
			return Integer.valueOf(value.toString());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static final int toInt(Object value) {
		return toInt(value, 0);
	}

    public static final String toString(Object value, String defaultValue) {
        try {
            // String.valueOf turns null into "null", so defaultValue comes back only when toString
            // throws.
            return String.valueOf(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

}
