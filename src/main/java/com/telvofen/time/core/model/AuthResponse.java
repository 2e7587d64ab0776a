/*
 * Holds the reply to an authorization request as Jackson fills it. Each annotation binds one JSON
 * key to a field, and the getters only read those fields, with no setters shown.
 */
package com.telvofen.time.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AuthResponse implements Serializable {

    /**
     * Fixed so that Java serialization accepts a stored instance only when the class matches this
     * value.
     */
    private static final long serialVersionUID = 2294723717656353113L;

    @JsonProperty("registrationid")
    protected String mRegistrationId;

    @JsonProperty("access_token")
    protected String mAccessToken;

    @JsonProperty("timekeeper")
    protected String mTimekeeper;

    @JsonProperty("database")
    protected String mDatabase;

    /**
     * The only field without the m prefix; the getter name follows the field.
     */
    @JsonProperty("operator")
    protected String operator;

    public String getRegistrationId() {
        return mRegistrationId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
    public String getTimekeeper() {
        return mTimekeeper;
    }

    public String getDatabase() {
        return mDatabase;
    }
    public String getOperator() {
        return operator;
    }

}
