/*
 * Adds the fixed OS name under the OS_NAME key; the builder places it in the device-details group.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.web.NetworkRequest;

public class OsNameHeaderApplier implements IHeaderApplier {
    @Override
    public void applyHeaders(NetworkRequest request) {
        request.setHeader(NetworkRequest.KnownHeaders.OS_NAME, "Android");
    }
}
