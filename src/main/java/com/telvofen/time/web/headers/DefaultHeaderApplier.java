/*
 * Adds the app version and, when one is set, the database alias as raw headers whose names begin
 * with the server's header prefix.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.core.utils.TextUtils;
import com.telvofen.time.web.NetworkRequest;

public class DefaultHeaderApplier implements IHeaderApplier {

    private ServerCapabilitiesData mServerCapabilitiesData;
    private String mAppVersion;
    private String mAlias;

    public DefaultHeaderApplier(ServerCapabilitiesData capabilitiesData, String appVersion, String alias) {
        mServerCapabilitiesData = capabilitiesData;
        mAppVersion = appVersion;
        mAlias = alias;
    }

    @Override
    public void applyHeaders(NetworkRequest request) {
        String prefix = mServerCapabilitiesData.getHeaderPrefix();
        request.setRawHeader(prefix + NetworkRequest.KnownHeaders.APP_VERSION, mAppVersion);
        // An alias that TextUtils.isEmpty reports as empty leaves the alias header unset rather
        // than sending it with no value.
        if (!TextUtils.isEmpty(mAlias)) {
            request.setRawHeader(prefix + NetworkRequest.KnownHeaders.DATABASE_ALIAS, mAlias);
        }
    }
}
