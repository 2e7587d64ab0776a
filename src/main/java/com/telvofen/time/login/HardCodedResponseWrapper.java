/*
 * Serves a fixed response stream for any URL that matches a pattern and forwards every other
 * request to the wrapped network service. Both request methods apply the same check, so one
 * wrapper can stub a single endpoint while other traffic goes through unchanged.
 */
package com.telvofen.time.login;

import com.telvofen.common.login.Network.ConnectionError;
import com.telvofen.common.login.Network.INetworkService;
import com.telvofen.common.login.Network.NoConnectionError;
import com.telvofen.common.login.Network.WebServiceError;

import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Class Network service that wraps normal one and provides hardcoded response checked by URL pattern.
 */
public class HardCodedResponseWrapper implements INetworkService {
	private final INetworkService networkService;
	private final Pattern requestPattern;
	private final InputStream response;

	public HardCodedResponseWrapper(INetworkService networkService, Pattern requestPattern, InputStream response) {
		this.networkService = networkService;
		this.requestPattern = requestPattern;
		this.response = response;
	}

	@Override
	public InputStream executeRequest(String url) throws WebServiceError, NoConnectionError, ConnectionError {
		// matches() requires the whole URL to fit the pattern, not just part of it; a forwarded
		// call keeps the wrapped service's own errors.
		return this.requestPattern.matcher(url).matches() ? this.response : this.networkService.executeRequest(url);
	}

	@Override
	public InputStream executeRequest(String url, String json) throws WebServiceError, NoConnectionError, ConnectionError {
		return this.requestPattern.matcher(url).matches() ? this.response : this.networkService.executeRequest(url, json);
	}
}
