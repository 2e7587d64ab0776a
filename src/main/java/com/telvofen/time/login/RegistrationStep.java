/*
 * Registers the device with the chosen environment after the user has logged in. It reads
 * credentials, environment, token and server capabilities from the incoming bundle, stores the
 * base URL and database alias in preferences, builds a registration request whose fields depend on
 * the environment's authentication type, and calls the registration service. On success it emits a
 * "finish" bundle followed by a "next" bundle carrying the environment, login, token and server
 * response. On a caught failure it emits a "finish" error bundle and then an error bundle holding
 * a message to show.
 */
package com.telvofen.time.login;

import com.telvofen.common.login.Entities.AuthenticationType;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Entities.OAuthAccessData;
import com.telvofen.common.login.OAuthOpenIdAuthentication.Token;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.NoConnectionException;
import com.telvofen.time.core.exception.UnauthorizedAccessException;
import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.AuthResponse;
import com.telvofen.time.core.model.RegistrationRequest;
import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.TextUtils;
import com.telvofen.time.service.ServiceManager;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Class RegistrationStep is used to register device on environment after login.
 */
public class RegistrationStep implements IWorkflowStep {
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(RegistrationStep.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
	/**
	 * Callbacks receive every emitted bundle in the order they were added.
	 */
	private List<IBundleResultCallback> resultCallbacks = new ArrayList<IBundleResultCallback>();
	private final PreferencesManager preferencesManager;
	private final ServerCapabilitiesProvider serverCapabilitiesProvider;
	private final IBundleBuilder bundleBuilder;


	public RegistrationStep(PreferencesManager preferencesManager, ServerCapabilitiesProvider serverCapabilitiesProvider, IBundleBuilder bundleBuilder) {
		this.preferencesManager = preferencesManager;
		this.serverCapabilitiesProvider = serverCapabilitiesProvider;
		this.bundleBuilder = bundleBuilder;
	}


	@Override
	public void execute(IResultBundle bundle) {
		String username = bundle.getString("user-login");
		String userPassword = bundle.getString("user-password");
		final Environment environment = (Environment)bundle.get("environment");
		Token idToken = (Token) bundle.get("id-token");
		String serverCapabilities = bundle.getString("server-capabilities");

		// The raw capabilities string has to be set before the parsed data is read on the next
		// line.
		serverCapabilitiesProvider.setServerCapabilitiesData(serverCapabilities);
		ServerCapabilitiesData serverCapabilitiesData = serverCapabilitiesProvider.getServerCapabilitiesData();

		// Preferences are written before the registration call, so they stay set even when
		// registration fails.
		preferencesManager.putBaseUrl(environment.server_url);
		// single-database servers get an empty database alias
		if (serverCapabilitiesData.isSingleDatabase()) {
			preferencesManager.putDatabaseAlias("");
		} else {
			preferencesManager.putDatabaseAlias(environment.db_alias);
		}

		RegistrationRequest request = new RegistrationRequest();
		request.setUrl(environment.server_url);

		String domain = null;
		AuthenticationType authType = environment.auth_type;

		// Basic and on-premise logins send user name, password and domain; the domain stays null
		// when the login has no backslash.
		if (authType == AuthenticationType.basicauth || authType == AuthenticationType.onpremise) {
			// A login such as "CORP\jdoe" is split into domain "CORP" and user "jdoe". Only the
			// first two segments are used; a trailing backslash with nothing after it leaves
			// the user part empty.
			if(username.contains("\\")) {
				String[] parts = username.split("\\\\", -1);
				username = parts[1];
				domain = parts[0];
			}

			request.setUserName(username);
			request.setUserPass(userPassword);
			request.setDomain(domain);
		} else if (authType == AuthenticationType.oauth2) {
			// OAuth 2 sends the ID token from the stored config and falls back to its access token
			// when the ID token is empty.
			OAuthAccessData oauthData = (OAuthAccessData)bundle.get("oauth2-config");
			request.setAuthType("oauth2.0");
			if (!TextUtils.isEmpty(oauthData.id_token))
				request.setAuthToken(oauthData.id_token);
			else
				request.setAuthToken(oauthData.access_token);
		} else if (authType == AuthenticationType.openidconnect) {
			// OpenID Connect and IDM both send the ID token from the bundle and differ only in the
			// auth type string; any other type sends a request with only the URL set.
			request.setAuthType("oauth2.0");
			request.setAuthToken(idToken.IdToken);
		} else if (authType == AuthenticationType.idm) {
			request.setAuthType("idm");
			request.setAuthToken(idToken.IdToken);
		}

		try {
			// The OAuth flag passed here comes from the server capabilities, not from the
			// environment's auth type.
			AuthResponse serverResponse = ServiceManager.getRegistrationService().registerUser(request, serverCapabilitiesData.isOAuthAuthentication());

			// The "finish" bundle, tagged with the incoming id, goes out before "next", so
			// callbacks see it first.
			this.bundleBuilder.
					withSuccess().
					withAction("finish").
					with("id", bundle.getString("id"))
					.emit(resultCallbacks);

			// The login passed on is the user part after any domain split, so "CORP\jdoe" passes
			// on "jdoe".
			this.bundleBuilder.
					withSuccess().
					withAction("next").
					with("environment", environment).
					with("user-login", request.getUserName()).
					with("id-token", idToken).
					withValue(serverResponse).
					emit(this.resultCallbacks);
		} catch (UnauthorizedAccessException e) {
			// Each caught exception ends the step through reportError; only the unauthorized case
			// uses a fixed English message, the others use translated network or connection texts.
			reportError(e, "Invalid username or password are specified", bundle.getString("id"));
		} catch (NoConnectionException e) {
			reportError(e, TranslationService.getTranslation(Translations.NETWORK_ERROR), bundle.getString("id"));
		} catch (ConnectionException e) {
			reportError(e, TranslationService.getTranslation(Translations.CONNECTION_ERROR), bundle.getString("id"));
		} catch (WebServiceException e) {
			reportError(e, TranslationService.getTranslation(Translations.CONNECTION_ERROR), bundle.getString("id"));
		} catch (InvalidObjectException e) {
			reportError(e, TranslationService.getTranslation(Translations.CONNECTION_ERROR), bundle.getString("id"));
		} catch (JSONException e) {
			reportError(e, TranslationService.getTranslation(Translations.CONNECTION_ERROR), bundle.getString("id"));
		}
	}

	@Override
	public void addResultCallback(IBundleResultCallback callback) {
		resultCallbacks.add(callback);
	}

	/**
	 * Logs the exception with its stack trace, then emits two error bundles in order: a "finish"
	 * action tagged with the workflow id, and a bundle whose value is the message to show.
	 */
	private void reportError(Exception e, String message, String id) {
		LOG.error(e.getMessage(), e);
		this.bundleBuilder.
				withError().
				withAction("finish").
				with("id", id).
				emit(this.resultCallbacks);
		this.bundleBuilder.
				withError().
				withValue(message).
				emit(this.resultCallbacks);
	}
}
