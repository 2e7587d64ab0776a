/*
 * Chooses the login type from server capabilities and stored preferences. OAuth is chosen when
 * either source asks for it; otherwise the type stored in preferences is returned.
 */
package com.telvofen.time.core.provider;

import com.telvofen.time.core.entity.LoginType;
import com.telvofen.time.core.utils.PreferencesManager;

public class LoginTypeProvider implements ILoginTypeProvider {

    private final ServerCapabilitiesProvider serverCapabilitiesProvider;
    private final PreferencesManager preferences;

    public LoginTypeProvider(PreferencesManager preferences, ServerCapabilitiesProvider serverCapabilitiesProvider) {
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
        this.preferences = preferences;
    }

    @Override
    public LoginType loginType() {
        // Either flag is enough. The stored preference login type is only consulted when neither
        // flag is set.
        if (serverCapabilitiesProvider.getServerCapabilitiesData().isOAuthAuthentication() || preferences.isLoginAsOAuth2()) {
            return LoginType.OAuth;
        }
        return preferences.getLoginType();
    }
}
