/*
 * Executes a request against a URL, optionally sending a body, and returns the response stream or
 * throws one of three checked errors.
 */
package com.telvofen.common.login.Network;

import java.io.InputStream;

public interface INetworkService {

    InputStream executeRequest(String url) throws WebServiceError, NoConnectionError, ConnectionError;

    InputStream executeRequest(String url, String body) throws WebServiceError, NoConnectionError, ConnectionError;

}
