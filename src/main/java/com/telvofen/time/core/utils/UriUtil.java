package com.telvofen.time.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form-encodes parameters for an application/x-www-form-urlencoded body.
 */
public final class UriUtil {

    private UriUtil() {
    }

    /**
     * Joins the pairs as key=value with '&', each side URL-encoded in UTF-8; a null value is sent
     * empty.
     */
    public static String toUrlEncode(Map<String, String> params) {
        // Pairs come out in the map's iteration order.
        StringBuilder result = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (result.length() > 0) {
                    result.append('&');
                }
                String value = param.getValue() == null ? "" : param.getValue();
                // Example: {"a b": "x&y"} gives "a+b=x%26y"; spaces become '+'.
                result.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
        return result.toString();
    }
}
