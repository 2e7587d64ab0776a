/*
 * Decides from response header fields whether an unauthorized response means the access token has
 * expired.
 */
package com.telvofen.time.web.headers;

import java.util.List;
import java.util.Map;

public interface IUnauthorizedReasonProvider {

    public boolean isTokenExpiredReason(Map<String, List<String>> headerFields);
}
