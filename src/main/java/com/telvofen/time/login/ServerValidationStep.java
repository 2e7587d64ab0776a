/*
 * Checks a server URL entered by the user and reports the outcome as one result bundle. It first
 * requests the server availability response and lets ServerValidator judge its text, then, only on
 * success, fetches the server capabilities as JSON. The status, a display message from the string
 * provider, capability flags and follow-up actions for changing settings or retrying are emitted
 * together to the registered callbacks. The server version is saved to preferences when validation
 * succeeds.
 */
package com.telvofen.time.login;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telvofen.common.login.Entities.ServerCapabilities;
import com.telvofen.common.login.Entities.ServerValidationResult;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;
import com.telvofen.time.core.TelvofenTimeCoreApp;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.server.ServerAvailabilityHandlerImpl;
import com.telvofen.time.server.ServerValidator;
import com.telvofen.time.utils.ExceptionHandler;
import com.telvofen.time.web.IHttpTransport;
import com.telvofen.time.web.Methods;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;

/**
 * Class ServerValidationStep is used to validate server that was entered in Server Url field.
 */
public class ServerValidationStep implements IWorkflowStep {
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(ServerAvailabilityHandlerImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
	private List<IBundleResultCallback> resultCallbacks = new ArrayList<IBundleResultCallback>();
	/**
	 * Recorded as the previous step in the retry bundle, so a retry can run this validation again.
	 */
	private final String stepName = "validate_service";
	private final IHttpTransport httpTransport;
	private final PreferencesManager preferencesManager;
	private final IBundleBuilder bundleBuilder;
	/**
	 * Turns the validation result into the message shown to the user.
	 */
	private final IStringProvider stringProvider;


	public ServerValidationStep(IHttpTransport httpTransport, PreferencesManager preferencesManager, IBundleBuilder bundleBuilder, IStringProvider stringProvider) {
		this.httpTransport = httpTransport;
		this.preferencesManager = preferencesManager;
		this.bundleBuilder = bundleBuilder;
		this.stringProvider = stringProvider;
	}


	@Override
	public void execute(IResultBundle bundle) {
		String serverUrl = bundle.getString("value");
		String dbAlias = bundle.getString("database-alias");
		ServerValidationResult serverValidationResult = new ServerValidationResult();

		try {
			// The availability request sends an empty body to the URL taken from the bundle's
			// "value" key.
			InputStream inputStream = this.httpTransport.executeRequest(Methods.SERVER_AVAILABILITY, "", serverUrl).getResponseStream();
			// read the whole response as a single token
			@SuppressWarnings("resource")
			Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
			// An empty response gives an empty string, which the validator then judges like any
			// other text.
			String validationResponseText = scanner.hasNext() ? scanner.next() : "";
			ServerValidator validator = new ServerValidator(validationResponseText);
			// Text that fails validation marks the URL as not valid; valid text from an
			// unsupported server gets its own status.
			if (!validator.isValid()) {
				LOG.error("Server validation failed: server availability response does not returned expected text for " + serverUrl);
				serverValidationResult.status = ServerValidationResult.Result.URL_IS_NOT_VALID;
			} else if(!validator.isSupported()) {
				serverValidationResult.status = ServerValidationResult.Result.SERVER_IS_NOT_SUPPORTED;
			} else {
				serverValidationResult.status = ServerValidationResult.Result.SUCCESS;
				// saving server version number into report
				serverValidationResult.message = validator.getVersion();
				// saving server version number into preferences
				preferencesManager.putServerVersion(serverValidationResult.message);
			}
		} catch (Exception e) {
			// Any exception from the request or the validator lands here; the device's network
			// state picks the status, so a working network with a failed call reads as "can't
			// connect" and no network reads as "network unavailable".
			LOG.error("Server validation failed for " + serverUrl);
			ExceptionHandler.handleExceptionWithRuntime(LOG, e);
			if(DeviceUtils.getInstance().isNetworkAvailable(TelvofenTimeCoreApp.instance().getApplicationContext())) {
				serverValidationResult.status = ServerValidationResult.Result.CANT_CONNECT_TO_SERVER;
			} else {
				serverValidationResult.status = ServerValidationResult.Result.NETWORK_IS_CURRENTLY_UNAVAILABLE;
			}
		}

		//capabilities handling
		ServerCapabilities capabilities = null;

		// Capabilities are fetched only after a successful validation; a failure here is only
		// logged and leaves capabilities null.
		if (serverValidationResult.status == ServerValidationResult.Result.SUCCESS) {
			try {
				InputStream inputStream = this.httpTransport.executeRequest(Methods.SERVER_CAPABILITIES, "", serverUrl).getResponseStream();
				JsonParser parser = new JsonParser();
				JsonElement element = parser.parse(new InputStreamReader(inputStream));
				Gson mGson = new Gson();
				// Gson maps the parsed JSON tree onto the ServerCapabilities fields.
				capabilities = mGson.fromJson(element, ServerCapabilities.class);
			} catch (Exception e) {
				LOG.error("Server capabilities failed for " + serverUrl);
			}
		}

		//building result bundle
		String message = stringProvider.getString(serverValidationResult);

		// The retry action replays the incoming bundle, marked with this step's name.
		IResultBundle retryAction = bundleBuilder.
				basedOn(bundle).
				withPreviousStep(stepName).
				build();
		// The settings action carries the entered URL, alias and the version string from the
		// result, then finishes once saved.
		IResultBundle settingsAction = bundleBuilder.
				withAction("settings").
				with("save-action", "finish").
				with("server-url", serverUrl).
				with("database-alias", dbAlias).
				with("server_version", serverValidationResult.message).
				build();

		// This local builder shadows the field; when capabilities are null the capabilities string
		// is null and both flags are false.
		IBundleBuilder bundleBuilder = this.bundleBuilder.
				withSuccess().
				withAction("finish").
				withValue(serverValidationResult).
				with("message", message).
				with("id", bundle.getString("id")).
				with("server-capabilities", capabilities != null ? new Gson().toJson(capabilities) : null).
				with("single-database", capabilities != null ? capabilities.SingleDatabase : false).
				with("supports-password-reset", capabilities != null ? capabilities.ForgotCredentials : false);

		// extra UI actions
		switch (serverValidationResult.status) {
			// Invalid or unsupported servers offer only a settings change.
			case SERVER_IS_NOT_SUPPORTED:
			case URL_IS_NOT_VALID:
			case UNKNOWN:
			case ERROR:
				bundleBuilder.
						withAdditionalAction("Change Settings", "settings", settingsAction);
				break;
			// A failed connection offers both changing settings and trying again.
			case CANT_CONNECT_TO_SERVER:
				bundleBuilder.
						withAdditionalAction("Change Settings", "settings", settingsAction).
						withAdditionalAction("Try again", "retry", retryAction);
				break;
			// With no network only a retry is offered; SUCCESS adds no extra action.
			case NETWORK_IS_CURRENTLY_UNAVAILABLE:
				bundleBuilder.
						withAdditionalAction("Try again", "retry", retryAction);
				break;
		}

		bundleBuilder.emit(resultCallbacks);
	}

	@Override
	public void addResultCallback(IBundleResultCallback callback) {
		resultCallbacks.add(callback);
	}

	/**
	 * Supplies the message text shown for a validation result.
	 */
	public interface IStringProvider {
		String getString(ServerValidationResult validationResult);
	}
}
