/*
 * Reports a token expiry when any WWW-Authenticate value contains the phrase "the access token
 * expired"; without that header the answer is false.
 */
package com.telvofen.time.web.headers;

import java.util.List;
import java.util.Map;

public class UnauthorizedReasonProvider implements IUnauthorizedReasonProvider {

    @Override
    public boolean isTokenExpiredReason(Map<String, List<String>> headerFields) {
        if (headerFields.containsKey("WWW-Authenticate")) {
            List<String> values = headerFields.get("WWW-Authenticate");
            for (String value : values) {
                // Only the value is lowercased, so the phrase matches in any letter case.
                if (value.toLowerCase().contains("the access token expired")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

}
