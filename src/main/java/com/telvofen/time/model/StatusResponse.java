package com.telvofen.time.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A server answer that reports only whether the call succeeded, with a message.
 */
public class StatusResponse implements Serializable {

    @JsonProperty("success")
    protected boolean mSuccess;

    @JsonProperty("message")
    protected String mMessage;

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getMessage() {
        return mMessage;
    }
}
