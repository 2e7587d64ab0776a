package com.telvofen.common.login.Entities;

import java.io.Serializable;

/**
 * Holds the authorization code returned by the IDM authorize step.
 */
public class IDMAuthorizationResponse implements Serializable {
    public String code;
}
