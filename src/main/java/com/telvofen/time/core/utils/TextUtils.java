/*
 * Null-tolerant string helpers: emptiness, line-break replacement, and equality checks in which
 * two nulls count as equal.
 */
package com.telvofen.time.core.utils;

public class TextUtils {
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	public static String handleCarriageReturn(String str, String replacement) {
		// \r\n is tried first, so a Windows line break gets one replacement, not two: "a\r\nb"
		// with " " gives "a b". replaceAll treats $ and \ in the replacement specially.
		return str.replaceAll("\\r\\n|\\r|\\n", replacement);
	}

	public static boolean isEqualCaseInsensitive(String str1, String str2) {
		// toLowerCase uses the default locale.
		return (str1 == null && str2 == null) || (str1 != null && str2 != null && str1.toLowerCase().equals(str2.toLowerCase()));
	}

	/**
	 * returns true if strings are equal, OR both string are null, else returns false.
	 */
	public static boolean isEqual(String str1, String str2) {
		return (str1 == null && str2 == null) || (str1 != null && str2 != null && str1.equals(str2));
	}

	public static String safeString(String str) {
		return str == null ? "" : str;
	}
}
