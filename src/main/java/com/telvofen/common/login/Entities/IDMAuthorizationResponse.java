package com.telvofen.common.login.Entities;

import java.io.Serializable;

/**
 * Holds the authorization code returned by the IDM authorize step, and the code verifier of the
 * request it answers, which the token request sends with the code.
 */
public class IDMAuthorizationResponse implements Serializable {
    public String code;
    public Request request;

    public static class Request implements Serializable {
        public String codeVerifier;
    }
}
