/*
 * Base for connections that execute one NetworkRequest, with subclasses setting the status
 * validator they apply to responses.
 */
package com.telvofen.time.web;

import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.NetworkResponse;

import java.io.IOException;

public abstract class INetworkConnection 
{
    protected IResponseStatusValidator responsestatusValidator;

    public abstract NetworkResponse execute(NetworkRequest request, int timeout)
            throws IOException, WebServiceException;
}
