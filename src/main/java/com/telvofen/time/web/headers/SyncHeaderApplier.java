/*
 * Adds the application name from the application info as a raw header whose name is the server's
 * header prefix followed by the APPLICATION_NAME_PARAM key.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.core.utils.IApplicationInfo;
import com.telvofen.time.web.NetworkRequest;

public class SyncHeaderApplier implements IHeaderApplier {
    private ServerCapabilitiesData mServerCapabilitiesData;
    private IApplicationInfo mApplicationInfo;

    public SyncHeaderApplier(ServerCapabilitiesData capabilitiesData, IApplicationInfo applicationInfo) {
        mServerCapabilitiesData = capabilitiesData;
        mApplicationInfo = applicationInfo;
    }

    @Override
    public void applyHeaders(NetworkRequest request) {
        // Both the prefix and the application name are read on each call rather than at
        // construction.
        request.setRawHeader(mServerCapabilitiesData.getHeaderPrefix() + NetworkRequest.KnownHeaders.APPLICATION_NAME_PARAM, mApplicationInfo.applicationName());
    }
}
