package com.telvofen.time.service;

import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.AuthResponse;
import com.telvofen.time.core.model.ForgotPasswordResponse;
import com.telvofen.time.core.model.NetworkResponse;
import com.telvofen.time.core.model.RegistrationRequest;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.utils.PreferencesManager;

import java.io.InvalidObjectException;

import org.json.JSONException;

/**
 * Interface for all registration related business logic in this application
 */
public interface RegistrationService {

    /**
     * Clears registration state, including values held in preferences.
     */
    void clear(PreferencesManager preferencesManager);

    void clearValidations();

    /**
     * Sends username to server to check recent timekeepers
     */
    NetworkResponse getRecentTimekeepers(String userName) throws JSONException, WebServiceException, ConnectionException;

    /**
     * Sends password recovery request to server
     */
    ForgotPasswordResponse forgotPassword(String username, String email) throws InvalidObjectException, WebServiceException, ConnectionException, JSONException;

    /**
     * Sends timekeeper ID to save registration state on server
     */
    void selectTimekeeper(String username, String timekeeperId) throws JSONException, WebServiceException, ConnectionException;

    /**
     * Sends request to unregister user
     */
    void unregisterUser(ServerCapabilitiesProvider serverCapabilitiesProvider, String username, String password, boolean includeAll) throws InvalidObjectException, WebServiceException, ConnectionException, JSONException;

    /**
     * Registers user in system
     */
    AuthResponse registerUser(RegistrationRequest registrationRequest, boolean fullRegistration) throws InvalidObjectException, WebServiceException, ConnectionException, JSONException;
}
