/*
 * Lazily created singleton that turns a Methods constant and a string body into an HTTP call. It
 * builds the URL from a base URL and the method's path, applies headers, encodes or compresses the
 * body, runs a fresh HttpNetworkConnection and, for most methods, decodes the response stream.
 * init must run before the first request, because executeRequest uses the preferences, header
 * builder, body preprocessor, capabilities provider and hostname config that it sets. An
 * unauthorized response from the configured base URL clears the local registration before the
 * exception is rethrown.
 */
package com.telvofen.time.web;

import android.content.Context;
import android.text.TextUtils;

import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.UnauthorizedAccessException;
import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.NetworkResponse;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.utils.ApiUtils;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.web.headers.CompositeHeaderApplierBuilder;
import com.telvofen.time.web.headers.UnauthorizedReasonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

public class HttpTransport implements IHttpTransport {

    private static final Logger LOG = org.apache.log4j.Logger.getLogger(HttpTransport.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    /**
     * Created on the first getInstance call and never reset.
     */
    private static HttpTransport httpTransport = null;
    /**
     * Milliseconds, used as the connect timeout for every request.
     */
    private final int TIMEOUT = 30000;
    private Context context;
    private PreferencesManager preferencesManager;
    private RequestBodyPreprocessor bodyPreprocessor;
    private ServerCapabilitiesProvider serverCapabilitiesProvider;
    private CompositeHeaderApplierBuilder headerBuilder;
    /**
     * Static, yet assigned in init, and dereferenced on every request, so a request made before
     * init fails here.
     */
    private static IHostnameVerificationConfig hostnameVerificationConfig;

    private HttpTransport() {
    }

    /**
     * Builds one ServerCapabilitiesDataProvider and shares that object with the body preprocessor,
     * the header builder and the sign-out path. Calling init again replaces all of these
     * collaborators.
     */
    public void init(Context context, PreferencesManager preferencesManager, IHostnameVerificationConfig hostnameVerificationConfig) {
        this.context = context;
        this.preferencesManager = preferencesManager;
        ServerCapabilitiesDataProvider serverCapabilitiesDataProvider = new ServerCapabilitiesDataProvider(preferencesManager);
        this.serverCapabilitiesProvider = serverCapabilitiesDataProvider;
        this.bodyPreprocessor = new RequestBodyPreprocessor(serverCapabilitiesDataProvider);
        this.headerBuilder = new CompositeHeaderApplierBuilder(this.preferencesManager, serverCapabilitiesDataProvider, DeviceUtils.getInstance());
        this.hostnameVerificationConfig = hostnameVerificationConfig;
    }

    public static HttpTransport getInstance() {
        if (httpTransport == null) {
            httpTransport = new HttpTransport();
        }
        return httpTransport;
    }

    public static IHttpTransport getInterface() {
        return getInstance();
    }

    /**
     * Passes an empty custom base URL, so createNetworkRequest falls back to the base URL stored
     * in preferences.
     */
    public NetworkResponse executeRequest(Methods method, String data) throws WebServiceException, ConnectionException {
        return executeRequest(method, data, "");
    }

    public NetworkResponse executeRequest(Methods method, String data, String customBaseUrl) throws WebServiceException, ConnectionException {
        LOG.debug("Network request " + method);

        NetworkRequest request = createNetworkRequest(method, customBaseUrl);
        headerBuilder.buildHeadersApplier(method).applyHeaders(request);
        // GET requests never carry a body, so data is ignored for them. FORGOT_CREDENTIALS and
        // RAW_POST bodies are sent as-is in the platform default charset, and every other POST
        // goes through the body preprocessor, which may compress it.
        if (method.requestType() != Methods.RequestType.GET) {
            if (method == Methods.FORGOT_CREDENTIALS || method == Methods.RAW_POST) {
                request.setData(data.getBytes());
            } else {
                byte[] bytes = bodyPreprocessor.processOutgoingData(data);
                request.setData(bytes);
            }
        }
        // A new validator and connection are created for each request, and no connection state is
        // reused between calls.
        IResponseStatusValidator validator = createResponseStatusValidator();

        // if hostname verification is enabled, keep the default verifier;
        // otherwise, use a verifier which accepts any host name
        HostnameVerifier verifier = hostnameVerificationConfig.hostnameVerificationEnabled() ? null : new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
				return "" != hostname;
            }
        };

        INetworkConnection connection = new HttpNetworkConnection(validator, verifier);
        NetworkResponse responseCode;

        try {
            responseCode = connection.execute(request, TIMEOUT);
        } catch (UnauthorizedAccessException ex) {
            LOG.error("UnauthorizedAccessException", ex);
            String baseUrl = ApiUtils.getBaseUrl(preferencesManager.getBaseUrl());

            // Registration is cleared only when the failing URL starts with the configured base
            // URL, so an unauthorized reply from a custom base URL leaves it intact. The exception
            // is rethrown in both cases.
            if (request.getUrl().toString().startsWith(baseUrl)) {
                SignOutUtil.INSTANCE.clearRegistration(context, preferencesManager, serverCapabilitiesProvider);
            }
            throw ex;
        } catch (WebServiceException ex) {
            throw ex;
        } catch (IOException ex) {
            // Any other I/O failure, such as a connect timeout, reaches callers as
            // ConnectionException.
            throw new ConnectionException(ex);
        }

        // Availability, capabilities, raw and forgot-credentials responses are returned undecoded.
        // All other responses pass through processIncomingData, which inflates them while the
        // server capabilities report compressed content.
        if (method != Methods.SERVER_AVAILABILITY &&
                method != Methods.SERVER_CAPABILITIES &&
                method != Methods.RAW_GET &&
                method != Methods.RAW_POST &&
                method != Methods.FORGOT_CREDENTIALS) {
            InputStream stream = bodyPreprocessor.processIncomingData(responseCode.getResponseStream());
            responseCode.setResponseStream(stream);
        } else {
            responseCode.setResponseStream(responseCode.getResponseStream());
        }

        return responseCode;
    }

    private NetworkRequest createNetworkRequest(Methods method, String customBaseUrl) throws WebServiceException {
        NetworkRequest request = new NetworkRequest();
        request.setMethod(method);
        try {
            String currentBaseUrl = TextUtils.isEmpty(customBaseUrl) ? ApiUtils.getBaseUrl(preferencesManager.getBaseUrl()) : customBaseUrl;
            // A slash is added only when the base is non-empty, lacks a trailing slash and the
            // method path is non-empty. For example, base "x/api" with SERVER_CAPABILITIES gives
            // "x/api/ServerCapabilities", while SERVER_AVAILABILITY leaves "x/api" unchanged. A
            // base without a protocol makes new URL throw MalformedURLException, which is rethrown
            // as WebServiceException.
            currentBaseUrl = (TextUtils.isEmpty(currentBaseUrl) || currentBaseUrl.endsWith("/") || TextUtils.isEmpty(method.toString())) ? currentBaseUrl : (currentBaseUrl + "/");
            request.setUrl(new URL(currentBaseUrl + method));
        } catch (MalformedURLException ex) {
            throw new WebServiceException(ex);
        }
        return request;
    }

    private IResponseStatusValidator createResponseStatusValidator() {
        return new ResponseStatusValidator(new UnauthorizedReasonProvider());
    }

}
