/*
 * Adapts an IBuildConfig to the web layer's IHostnameVerificationConfig by forwarding the
 * hostname-verification query to it.
 */
package com.telvofen.time.config;

import com.telvofen.time.core.config.IBuildConfig;
import com.telvofen.time.web.IHostnameVerificationConfig;

public class HostnameVerificationConfig implements IHostnameVerificationConfig {
    private final IBuildConfig buildConfig;

    public HostnameVerificationConfig(IBuildConfig _buildConfig) {
        buildConfig = _buildConfig;
    }

    @Override
    public boolean hostnameVerificationEnabled() {
        // The Boolean result is auto-unboxed here, so a null from the build config would throw
        // NullPointerException.
        return buildConfig.hostnameVerificationEnabled();
    }
}
