/*
 * Adds identity and credential headers chosen by the current login type. The login type is asked
 * for at apply time, while the device info, access token, registration id and server capabilities
 * are captured when the builder creates the applier. Most header names are the server's header
 * prefix followed by a known header name.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.core.provider.ILoginTypeProvider;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.web.NetworkRequest;

public class AuthenticationHeaderApplier implements IHeaderApplier {
    private final ILoginTypeProvider loginTypeProvider;
    private IDeviceInfo mDeviceInfo;
    private String accessToken;
    private String mRegistrationId;
    private ServerCapabilitiesData mServerCapabilitiesData;

    public AuthenticationHeaderApplier(final IDeviceInfo info, final ILoginTypeProvider loginTypeProvider, final String token, final String id,
                                       final ServerCapabilitiesData data) {
        mDeviceInfo = info;
        this.loginTypeProvider = loginTypeProvider;
        accessToken = token;
        mRegistrationId = id;
        mServerCapabilitiesData = data;
    }

    @Override
    public void applyHeaders(NetworkRequest request) {
        String prefix = mServerCapabilitiesData.getHeaderPrefix();
        // Basic sends the device and registration ids. IDM also sends a bearer Authorization
        // header whose name has no prefix. OAuth sends the device id as the client id plus a
        // prefixed bearer header. Any other login type adds nothing.
        switch (loginTypeProvider.loginType()) {
            case Basic:
                request.setRawHeader(prefix + NetworkRequest.KnownHeaders.DEVICE_ID, mDeviceInfo.getDeviceId());
                request.setRawHeader(prefix + NetworkRequest.KnownHeaders.REGISTRATION_ID, mRegistrationId);
                break;
            case IDM:
                request.setRawHeader(prefix + NetworkRequest.KnownHeaders.DEVICE_ID, mDeviceInfo.getDeviceId());
                request.setRawHeader(NetworkRequest.KnownHeaders.AUTHORIZATION.toString(), "Bearer " + accessToken);
                request.setRawHeader(prefix + NetworkRequest.KnownHeaders.REGISTRATION_ID, mRegistrationId);
                break;
            case OAuth:
                request.setRawHeader(prefix + NetworkRequest.KnownHeaders.CLIENT_ID, mDeviceInfo.getDeviceId());
                request.setRawHeader(prefix + NetworkRequest.KnownHeaders.AUTHORIZATION.toString(), "Bearer " + accessToken);
                break;
            default:
                break;
        }
    }
}
