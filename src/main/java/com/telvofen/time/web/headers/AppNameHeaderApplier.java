/*
 * Adds a fixed application name under the NAME key; the builder places it inside the app-details
 * group header.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.web.NetworkRequest;

public class AppNameHeaderApplier implements IHeaderApplier {
    @Override
    public void applyHeaders(NetworkRequest request) {
        request.setHeader(NetworkRequest.KnownHeaders.NAME, "Time.Android");
    }
}
