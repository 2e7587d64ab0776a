/*
 * Sends the app version under the VERSION key. The raw string from the constructor is parsed
 * through VersionProcessor on every call, so the header carries the Version object's string form
 * rather than the text as stored in preferences.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.core.entity.Version;
import com.telvofen.time.core.utils.VersionProcessor;
import com.telvofen.time.web.NetworkRequest;

public class AppVersionHeaderApplier implements IHeaderApplier {
    String appVersion;

    public AppVersionHeaderApplier(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public void applyHeaders(NetworkRequest request) {
        Version version = new VersionProcessor().parseVersion(appVersion);
        request.setHeader(NetworkRequest.KnownHeaders.VERSION, version.toString());
    }
}
