/*
 * Sends the device id as the CLIENT_ID header; the builder adds it only for OAuth registration,
 * where the authentication applier is excluded.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.web.NetworkRequest;

public class RegisterHeaderApplier implements IHeaderApplier {
    private IDeviceInfo deviceInfo;

    public RegisterHeaderApplier(final IDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void applyHeaders(final NetworkRequest request) {
        request.setHeader(NetworkRequest.KnownHeaders.CLIENT_ID, deviceInfo.getDeviceId());
    }
}
