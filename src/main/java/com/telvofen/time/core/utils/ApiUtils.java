/*
 * Appends a slash to a non-empty base URL that lacks one, so "a/b" becomes "a/b/"; null and empty
 * come back unchanged.
 */
package com.telvofen.time.core.utils;

public class ApiUtils {
	public static String getBaseUrl(String baseUrl) {
		if(!android.text.TextUtils.isEmpty(baseUrl)) {
			boolean urlChanged = !baseUrl.endsWith("/");
			baseUrl = baseUrl + (urlChanged ? "/": "");
		}
		return baseUrl;
	}

}
