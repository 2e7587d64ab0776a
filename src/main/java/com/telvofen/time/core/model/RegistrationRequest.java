/*
 * Serializable value object that is filled through its setters and checked with validate before a
 * registration is sent. validate covers only the server URL, user name and password. The domain,
 * auth type, auth token and timekeeper are carried unchecked. getApplication returns the same
 * constant for every instance; it is a static value, not a serialized field.
 */
package com.telvofen.time.core.model;

import android.text.TextUtils;

import java.io.InvalidObjectException;
import java.io.Serializable;

/**
 * What the app sends to register a device: the server, the credentials or an auth token, and the
 * chosen timekeeper.
 */
public class RegistrationRequest implements Serializable {
    /**
     * Fixed so that serialized requests stay readable while the fields keep a compatible layout.
     */
    private static final long serialVersionUID = 1L;

    /** The application id the server knows this app by (JsonUtils.APPLICATION_ID_VALUE). */
    private static final int APPLICATION = 6;

    private String url;
    private String userName;
    private String userPass;
    private String domain;
    private String authType;
    private String authToken;
    private String timekeeper;

    /**
     * A credential registration needs a server URL, a user name and a password.
     */
    public static void validate(RegistrationRequest request) throws InvalidObjectException {
        // Checks run in the order URL, user name, password, so the exception names the first empty
        // field. TextUtils.isEmpty treats null and "" alike, but a value of spaces passes.
        if (TextUtils.isEmpty(request.url)) {
            throw new InvalidObjectException("Server URL is empty");
        }
        if (TextUtils.isEmpty(request.userName)) {
            throw new InvalidObjectException("User name is empty");
        }
        if (TextUtils.isEmpty(request.userPass)) {
            throw new InvalidObjectException("Password is empty");
        }
    }

    public int getApplication() {
        return APPLICATION;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPass() {
        return userPass;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getTimekeeper() {
        return timekeeper;
    }

    public void setTimekeeper(String timekeeper) {
        this.timekeeper = timekeeper;
    }
}
