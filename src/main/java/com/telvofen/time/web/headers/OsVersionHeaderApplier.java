/*
 * Sends the Android release string from Build.VERSION.RELEASE under OS_VERSION, as part of the
 * device-details group.
 */
package com.telvofen.time.web.headers;

import android.os.Build;

import com.telvofen.time.web.NetworkRequest;

public class OsVersionHeaderApplier implements IHeaderApplier {
    @Override
    public void applyHeaders(NetworkRequest request) {
        request.setHeader(NetworkRequest.KnownHeaders.OS_VERSION, Build.VERSION.RELEASE);
    }
}
