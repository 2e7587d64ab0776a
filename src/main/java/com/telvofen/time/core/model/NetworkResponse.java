/*
 * Carries a server reply to its readers. The status code and message are fixed at construction,
 * while the body stream can be replaced later through setResponseStream.
 */
package com.telvofen.time.core.model;

import java.io.InputStream;

/**
 * A server reply: its body stream, HTTP status code and status message.
 */
public class NetworkResponse {
    private InputStream responseStream;
    private final int code;
    private final String message;

    public NetworkResponse(InputStream responseStream, int code, String message) {
        this.responseStream = responseStream;
        this.code = code;
        this.message = message;
    }

    public InputStream getResponseStream() {
        return responseStream;
    }

    /**
     * Replaces the body stream; the previous stream is neither closed nor kept.
     */
    public void setResponseStream(InputStream responseStream) {
        this.responseStream = responseStream;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
