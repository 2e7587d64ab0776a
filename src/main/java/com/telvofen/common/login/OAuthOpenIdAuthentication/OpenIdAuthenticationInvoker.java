/*
 * Runs an AppAuth sign-in in two separate calls. invokeRegistration picks the OAuth config that
 * matches environment.auth_type, builds an authorization request and opens it in a custom tab; the
 * browser result comes back through a PendingIntent aimed at redirectActivityClass, which carries
 * flags and the serialized environment. invokeToken later sends the authorization code and
 * verifier to the config's token_url and passes a Token or the error to the callback. Each call
 * builds its own AuthorizationService using the shared browser matcher and disposes it itself.
 * serviceConfig is written by invokeRegistration and then read by prepareAuthorizationRequest, so
 * that order is required.
 */
package com.telvofen.common.login.OAuthOpenIdAuthentication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.telvofen.common.login.Entities.AuthenticationType;
import com.telvofen.common.login.Entities.BaseOAuthConfig;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Utils.StreamUtils;
import com.telvofen.common.login.Utils.TextUtils;
import com.telvofen.common.login.Validator.IUsernameResolver;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.UUID;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.CodeVerifierUtil;
import net.openid.appauth.GrantTypeValues;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.BrowserBlacklist;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.Browsers;
import net.openid.appauth.browser.VersionRange;
import net.openid.appauth.browser.VersionedBrowserMatcher;

public class OpenIdAuthenticationInvoker implements IOpenIdInvoker {

    /**
     * Parsed once when the class loads and applied to the custom tab toolbar.
     */
    public static final int TOOLBAR_COLOR = Color.parseColor("#4C85B7");

    private final Context context;
    private final Class redirectActivityClass;
    private final IUsernameResolver usernameResolver;
    /**
     * Holds only the authorize URL that matters here; invokeToken ignores it and builds its own
     * configuration from token_url.
     */
    private AuthorizationServiceConfiguration serviceConfig;
    /**
     * Passed on to the redirect activity as the "ad-hoc-sign-in" extra.
     */
    private boolean adHocSignIn;

    public OpenIdAuthenticationInvoker(final Context context, final Class redirectActivityClass, final IUsernameResolver username, boolean adHocSignIn) {
        this.context = context;
        this.redirectActivityClass = redirectActivityClass;
        this.usernameResolver = username;
        this.adHocSignIn = adHocSignIn;
    }

    @Override
    public void invokeRegistration(final Environment environment, final String userName) {
        BaseOAuthConfig config = findConfig(environment);
        // Fails both for an auth_type with no mapping and for a mapped type whose config field is
        // null.
        if (config == null)
            throw new InvalidParameterException("OAuth config must not be empty");

        // Must be assigned before prepareAuthorizationRequest runs, because the request builder
        // reads this field.
        serviceConfig = new AuthorizationServiceConfiguration(Uri.parse(config.authorize_url), Uri.parse("invalid://"));

        AuthorizationRequest request = prepareAuthorizationRequest(environment, userName);

        Intent intent = new Intent(context, redirectActivityClass);
        intent.putExtra("continue-openid-flow", true);
        intent.putExtra("ad-hoc-sign-in", adHocSignIn);
        try {
            // The redirect activity needs the environment to resume the flow; if serialization
            // fails, the extra is left out and the flow still starts.
            intent.putExtra("environment", StreamUtils.serialize(environment));
        } catch (IOException e) {
            e.printStackTrace();
        }

        final AuthorizationService authorizationService = getAuthorizationService(false);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Same request code and same intent, so Android returns the same PendingIntent for both,
        // and completion and cancellation both reach the redirect activity with the latest extras.
        PendingIntent success = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        CustomTabsIntent.Builder builder = authorizationService.createCustomTabsIntentBuilder();
        builder.setToolbarColor(TOOLBAR_COLOR);

        authorizationService.performAuthorizationRequest(request, success, pendingIntent, builder.build());
        // Disposed right after launching, because the result comes back through the PendingIntent
        // and not through this service.
        authorizationService.dispose();
    }

    @Override
    public void invokeToken(final BaseOAuthConfig config, final String autorization_code, final String codeVerifier, final IOpenIdInvoker.TokenCallback callback) {
        // The authorize URL is given only because the configuration needs one; the request itself
        // goes to token_url.
        final AuthorizationServiceConfiguration configuration =
                new AuthorizationServiceConfiguration (
                        Uri.parse(config.authorize_url),
                        Uri.parse(config.token_url) );

        TokenRequest.Builder builder = new TokenRequest.Builder(configuration, config.client_id);
        builder.setGrantType(GrantTypeValues.AUTHORIZATION_CODE);
        builder.setRedirectUri(Uri.parse(config.redirect_uri));
        builder.setAuthorizationCode(autorization_code);
        // Must be the verifier of the original authorization request, which
        // prepareAuthorizationRequest generates for idm, or the server's PKCE check fails.
        builder.setCodeVerifier(codeVerifier);

        // Skips nonce verification because this TokenRequest is built without the nonce of the
        // authorization request.
        final AuthorizationService authorizationService = getAuthorizationService(true);
        authorizationService.performTokenRequest(builder.build(), new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                // Disposed first, so the service is released on both success and error.
                authorizationService.dispose();
                // On failure response is null and the callback gets a null token together with the
                // exception.
                Token token = response != null ? new Token(response.idToken, response.accessToken, response.refreshToken) : null;

                callback.tokenReceived(token, ex);
            }
        });
    }

    public static BrowserMatcher getBrowserMatcher() {
        // The blacklist wrapper turns this matcher into a rule that rejects the matching browsers
        // rather than selecting them.
        return new BrowserBlacklist(
            new VersionedBrowserMatcher(
                    Browsers.SBrowser.PACKAGE_NAME,
                    Browsers.SBrowser.SIGNATURE_SET, true,
                    // excludes Samsung browser versions up to 5.3
                    VersionRange.atMost("5.3")));
    }

    /**
     * Returns a new service on every call, and each caller must dispose it.
     */
    private AuthorizationService getAuthorizationService(boolean skipNonceVerification) {
        AppAuthConfiguration.Builder appAuthBuilder = new AppAuthConfiguration.Builder();
        appAuthBuilder.setBrowserMatcher(getBrowserMatcher());
        if (skipNonceVerification)
            appAuthBuilder.setSkipNonceVerification(true);

        AppAuthConfiguration appAuthConfiguration = appAuthBuilder.build();
        return new AuthorizationService(context, appAuthConfiguration);
    }

    private BaseOAuthConfig findConfig(Environment environment) {
        // Returns null for any other type, which invokeRegistration turns into an exception.
        switch (environment.auth_type) {
            case idm:
                return environment.idm_config;
            case openidconnect:
                return environment.openidconnect_config;
            case oauth2:
                return environment.oauth_config;
            default:
                return null;
        }
    }

    /**
     * Reads serviceConfig, so it is only valid after invokeRegistration has set it.
     */
    private AuthorizationRequest prepareAuthorizationRequest(final Environment environment, final String username) {
        BaseOAuthConfig config = findConfig(environment);

        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfig,
                config.client_id,
                environment.auth_type == AuthenticationType.idm ? ResponseTypeValues.CODE : ResponseTypeValues.ID_TOKEN,
                Uri.parse(config.redirect_uri));

        if (environment.auth_type == AuthenticationType.openidconnect) {
            // Only openidconnect takes its scope from config; oauth2 sends no explicit scope.
            builder.setScope(environment.openidconnect_config.scope);
        }
        if (environment.auth_type == AuthenticationType.idm) {
            // PKCE verifier plus offline_access, so an idm code exchange can also return a refresh
            // token.
            builder.setCodeVerifier(CodeVerifierUtil.generateRandomCodeVerifier());
            builder.setScope("openid offline_access");
        }
        // Makes the server ask for credentials again instead of silently reusing an existing
        // session.
        builder.setPrompt("login");
        // A fresh random state per request lets the response be matched to this request.
        builder.setState(UUID.randomUUID().toString());

        String loginHint = usernameResolver.resolve(environment, username);
        // The hint is sent only when the resolver returns non-empty text.
        if (TextUtils.isNotEmpty(loginHint)) {
            builder.setLoginHint(loginHint);
        }

        return builder.build();
    }
}
