/*
 * Sends raw GET and POST requests through the supplied HTTP transport and returns the response
 * stream. Both public methods log the method and URL, then share one helper that turns transport
 * exceptions into the login library's network errors: a 404 becomes NotFoundError, any other web
 * service status becomes WebServiceError with that code, and a connection failure becomes
 * ConnectionError.
 */
package com.telvofen.time.login;

import com.telvofen.common.login.Network.ConnectionError;
import com.telvofen.common.login.Network.INetworkService;
import com.telvofen.common.login.Network.NoConnectionError;
import com.telvofen.common.login.Network.NotFoundError;
import com.telvofen.common.login.Network.WebServiceError;
import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.web.IHttpTransport;
import com.telvofen.time.web.Methods;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Class SimpleNetworkService used for any GET or POST request using supplied transport with minimum handling.
 */
public class SimpleNetworkService implements INetworkService {
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(SimpleNetworkService.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
	private final IHttpTransport transport;


	public SimpleNetworkService(IHttpTransport transport) {
		this.transport = transport;
	}

	@Override
	public InputStream executeRequest(String url) throws WebServiceError, NoConnectionError, ConnectionError {
		LOG.info("GET: " + url);
		// A GET sends an empty body.
		return executeRequestPrivate(Methods.RAW_GET, url, "");
	}

	@Override
	public InputStream executeRequest(String url, String json) throws WebServiceError, NoConnectionError, ConnectionError {
		LOG.info("POST: " + url);
		return executeRequestPrivate(Methods.RAW_POST, url, json);
	}


	/**
	 * Each caught exception is logged with its stack trace before the mapped error is thrown; only
	 * its message, and for web errors its status code, go into the new error.
	 */
	private InputStream executeRequestPrivate(Methods method, String url, String body) throws WebServiceError, NoConnectionError, ConnectionError {
		try {
			return transport.executeRequest(method, body, url).getResponseStream();
		} catch (WebServiceException wse) {
			LOG.error(wse.getMessage(), wse);
			// A 500 status, for example, is rethrown as WebServiceError carrying 500, while 404
			// gets the separate not-found type.
			if (wse.getStatusCode() != 404) {
				throw new WebServiceError(wse.getMessage(), wse.getStatusCode());
			} else {
				throw new NotFoundError(wse.getMessage());
			}
		} catch (ConnectionException ce) {
			LOG.error(ce.getMessage(), ce);
			throw new ConnectionError(ce.getMessage());
		}
	}
}
