/*
 * Lists each endpoint the transport can call, pairing the path segment appended to the base URL
 * with its HTTP verb. toString returns that segment, so concatenating a constant into a URL string
 * inserts the path rather than the constant name. The transport also checks specific constants to
 * decide whether bodies are preprocessed and responses decoded.
 */
package com.telvofen.time.web;

public enum Methods {

    REGISTER_DEVICE("RegisterDevice", RequestType.POST),
    SYNCHRONIZE_VALIDATION("SynchronizeValidation", RequestType.POST),
    SYNCHRONIZE_ENTRIES("SynchronizeEntries", RequestType.POST),
    GET_ENTRIES("GetEntries", RequestType.POST),
    SYNCHRONIZE_CAPTURE("SynchronizeCapture", RequestType.POST),
    ADD_CAPTURE_EXCLUSION("AddCaptureExclusions", RequestType.POST),
    SEARCH_TIMEKEEPER("SearchTimekeeper", RequestType.POST),
    SEARCH_VALIDATION("SearchValidation", RequestType.POST),
    GET_VALIDATION_FOR_ENTRIES("GetValidationForEntries", RequestType.POST),
    LOCK_DEVICE("LockDevice", RequestType.POST),
    CHANGE_PASSWORD("ChangePassword", RequestType.POST),
    CONFIRM_PASSWORD("ConfirmPassword", RequestType.POST),
    SYNCHRONIZE_CONTACTS("SynchronizeContacts", RequestType.POST),
    FORGOT_CREDENTIALS("ForgotCredentials", RequestType.POST),
    REGISTER("Register", RequestType.POST),
    UNREGISTER("Unregister", RequestType.POST),
    SELECT_TIMEKEEPER("SelectTimekeeper", RequestType.POST),
    GET_RECENT_TIMEKEEPERS("GetRecentTimekeepers", RequestType.POST),
    /**
     * An empty path targets the base URL itself, and createNetworkRequest then adds no trailing
     * slash.
     */
    SERVER_AVAILABILITY("", RequestType.GET),
    SERVER_CAPABILITIES("ServerCapabilities", RequestType.GET),
    RAW_GET("", RequestType.GET),
    RAW_POST("", RequestType.POST);

    public enum RequestType {
        POST,
        GET
    }

    private final String header;
    private final RequestType requestType;

    private Methods(String header, RequestType requestType) {
        this.header = header;
        this.requestType = requestType;
    }

    /**
     * Returns the path segment, not the identifier, so use name() where the constant's name is
     * needed.
     */
    public String toString() {
        return header;
    }

    public RequestType requestType() {
        return requestType;
    }
}
