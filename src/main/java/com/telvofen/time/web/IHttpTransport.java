/*
 * Sends a request for a Methods constant with a string body, and the three-argument form lets
 * callers replace the configured base URL.
 */
package com.telvofen.time.web;

import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.NetworkResponse;

public interface IHttpTransport {

    NetworkResponse executeRequest(Methods method, String data) throws WebServiceException, ConnectionException;

    NetworkResponse executeRequest(Methods method, String data, String customBaseUrl) throws WebServiceException, ConnectionException;
}
