/*
 * Sends the account's registration, sign-out, password-reset and timekeeper requests through the
 * injected HTTP transport, serializing bodies with JsonUtils or JSONObject and mapping responses
 * back to model objects. clear resets local state on the device: analytics user info, preferences,
 * caches, the timer and all database tables.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.analytics.pendo.PendoAnalytics;
import com.telvofen.time.analytics.pendo.PendoAnalyticsFactory;
import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.AuthResponse;
import com.telvofen.time.core.model.ForgotPasswordResponse;
import com.telvofen.time.core.model.NetworkResponse;
import com.telvofen.time.core.model.RegistrationRequest;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.TextUtils;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.RegistrationService;
import com.telvofen.time.synchronization.JsonUtils;
import com.telvofen.time.ui.utils.CustomColorService;
import com.telvofen.time.web.IHttpTransport;
import com.telvofen.time.web.Methods;

import java.io.InvalidObjectException;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationServiceImpl extends AbstractDatabaseService implements RegistrationService {
	private static final Logger LOG = Logger.getLogger(RegistrationServiceImpl.class.getSimpleName(),
			TelvoFenLoggerFactory.getInstance());

	/**
	 * Set by injection; every network method needs it before use.
	 */
	@Inject IHttpTransport httpTransport;

	
	@Override
	public AuthResponse registerUser(RegistrationRequest regData, boolean isMobileTsUrl) throws InvalidObjectException, WebServiceException,
			ConnectionException, JSONException {
		LOG.debug("User authentication. Params: " + regData);

		final String requestBody;
		// Without an auth token the credentials are validated and serialized as a normal
		// registration; with one, an OAuth2 body is built and validation is skipped.
		if(TextUtils.isEmpty(regData.getAuthToken())) {
            RegistrationRequest.validate(regData);
            requestBody = JsonUtils.serializeRegistration(regData, isMobileTsUrl);
        } else {
			requestBody = JsonUtils.serializeOAuth2Registration(regData);
		}
		// Sent to the URL carried in the request, not a fixed server address.
		NetworkResponse response = httpTransport.executeRequest(Methods.REGISTER, requestBody, regData.getUrl());		
		
		return JsonUtils.mapAuthResponseResponse(response.getResponseStream());
	}
	
	@Override
	public void unregisterUser(ServerCapabilitiesProvider serverCapabilitiesProvider, String regId, String signOutUrl, boolean sendNotification) throws InvalidObjectException, WebServiceException, ConnectionException, JSONException {
		String requestBody;
		// Only servers without OAuth authentication receive the registration id; OAuth servers get
		// an empty body.
		if (!serverCapabilitiesProvider.getServerCapabilitiesData().isOAuthAuthentication()) {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("registrationid", regId);
			requestBody = jsonObj.toString();
		} else {
			requestBody = "";
		}
		// Mutable capabilities are cleared before the request, so they stay cleared even if the
		// request throws.
		serverCapabilitiesProvider.clearMutableCapabilities();
		httpTransport.executeRequest(Methods.UNREGISTER, requestBody);

		// The sign-out URL is called only when a notification is wanted and a URL is given.
		if (sendNotification && !TextUtils.isEmpty(signOutUrl)) httpTransport.executeRequest(Methods.RAW_GET, "", signOutUrl);
	}
	
	@Override
	public ForgotPasswordResponse forgotPassword(String url, String userName) throws InvalidObjectException, WebServiceException,
			ConnectionException, JSONException {
		String credentials = JsonUtils.prepareForgotPasswordRequestJson(userName).toString();
		NetworkResponse response = httpTransport.executeRequest(Methods.FORGOT_CREDENTIALS, credentials, url);
		
		return JsonUtils.mapForgotPasswordResponse(response.getResponseStream());
	}
	
	@Override
	public void clear(PreferencesManager preferences) {
		PendoAnalytics pendoAnalytics = PendoAnalyticsFactory.INSTANCE.getPendoAnalytics();
		// Analytics may not be set up, so the user info is cleared only when an instance exists.
		if (pendoAnalytics != null) {
			pendoAnalytics.clearUserInfo();
		}
		preferences.clear();
		SettingsService.clearCache();
		CustomColorService.getInstance().clear();
		TranslationService.clearCache();
		TimerService.getTimerService().stopTimer();
		// Wipes every table after all the caches are reset.
		getDatabaseHelper().clearAllTables();
	}

	@Override
	public void clearValidations() {
		getDatabaseHelper().clearValidationTables();
	}

	@Override
	public void selectTimekeeper(String regId, String timekeeperId) throws JSONException, WebServiceException, ConnectionException {
		// An empty registration id is reported as a JSONException before any request is sent.
		if (TextUtils.isEmpty(regId)) {
			throw new JSONException("Registration ID is empty");
		}

		JSONObject jsonObj = new JSONObject();
		jsonObj.put("registrationid", regId);
		jsonObj.put("timekeeper", timekeeperId);

		httpTransport.executeRequest(Methods.SELECT_TIMEKEEPER, jsonObj.toString());
	}

	@Override
	public NetworkResponse getRecentTimekeepers(String regId) throws JSONException, WebServiceException, ConnectionException {
		if (TextUtils.isEmpty(regId)) {
			throw new JSONException("Registration ID is empty");
		}

		JSONObject jsonObj = new JSONObject();
		// The request body asks the server for at most 5 timekeepers.
		jsonObj.put("searchlimit", 5);

		return httpTransport.executeRequest(Methods.GET_RECENT_TIMEKEEPERS, jsonObj.toString());
	}

}
