/*
 * Implements IBuildConfig with fixed answers: the hostname flag is a case-insensitive comparison
 * of two identical literals, and the URL and suffix are literal strings.
 */
package com.telvofen.time.config;

import com.telvofen.time.core.config.IBuildConfig;
import com.telvofen.time.core.utils.TextUtils;

public class BuildConfigWrapper implements IBuildConfig {
    @Override
    public Boolean hostnameVerificationEnabled() {
        return TextUtils.isEqualCaseInsensitive("true", "true");
    }

    @Override
    public String cloudServerURL() {
        return "";
    }

    @Override
    public String versionSuffix() {
        return "";
    }
}
