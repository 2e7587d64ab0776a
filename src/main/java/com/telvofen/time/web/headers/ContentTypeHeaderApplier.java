/*
 * Picks the body format from the server capabilities and the request's own method: compressed
 * binary with deflate encoding when the server asks for compressed content, JSON otherwise.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.web.Methods;
import com.telvofen.time.web.NetworkRequest;

public class ContentTypeHeaderApplier implements IHeaderApplier {
    private ServerCapabilitiesData serverCapabilitiesData;

    public ContentTypeHeaderApplier(ServerCapabilitiesData serverCapabilitiesData) {
        this.serverCapabilitiesData = serverCapabilitiesData;
    }

    @Override
    public void applyHeaders(NetworkRequest request) {
        // Even with compression on, the availability, capabilities and forgot-credentials methods
        // fall to the JSON branch and get no Content-Encoding header.
        if (serverCapabilitiesData.isCompressContent()
                && request.getMethod() != Methods.SERVER_AVAILABILITY
                && request.getMethod() != Methods.SERVER_CAPABILITIES
                && request.getMethod() != Methods.FORGOT_CREDENTIALS) {
            request.setHeader(NetworkRequest.KnownHeaders.CONTENT_TYPE, "application/octet-stream");
            request.setHeader(NetworkRequest.KnownHeaders.CONTENT_ENCODING, "deflate");
        } else {
            request.setHeader(NetworkRequest.KnownHeaders.CONTENT_TYPE, "application/json; charset=utf-8");
        }
    }
}
