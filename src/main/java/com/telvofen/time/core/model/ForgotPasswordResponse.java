/*
 * Holds the JSON reply to a password reset request; success stays false when the key is missing.
 */
package com.telvofen.time.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ForgotPasswordResponse implements Serializable {

    @JsonProperty("success")
    protected boolean mSuccess;

    @JsonProperty("message")
    protected String mMessage;

    public boolean isSuccess(){return mSuccess;}

    public String getMessage(){return mMessage;}
}
