/*
 * Carries an AppAuth authorization result from an Intent into a ResultBundle and then into an
 * AuthorizationResponse. getOpenIdExtra copies the serialized response, the serialized exception
 * and a deserialized Environment under string keys, but only when the intent's continue flag is
 * set. getResponse reads the same "id-token" and "open-id-exception" keys back, so both methods
 * must agree on those names.
 */
package com.telvofen.common.login.OAuthOpenIdAuthentication;

import android.content.Intent;

import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.ResultBundle.ResultBundle;
import com.telvofen.common.login.Utils.StreamUtils;

import java.io.IOException;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

public class OpenIdResponseHandler implements IOpenIdResponseHandler {
    public static IResultBundle getOpenIdExtra(final Intent intent) {
        ResultBundle bundle = new ResultBundle();

        // Without the flag nothing is copied and an empty bundle is returned.
        if (intent.getBooleanExtra("continue-openid-flow", false)) {
            bundle.putString("open-id-exception", intent.getStringExtra(AuthorizationException.EXTRA_EXCEPTION));
            // Despite the key name, this is the whole serialized AppAuth response, which
            // getResponse parses to get the ID token.
            bundle.putString("id-token", intent.getStringExtra(net.openid.appauth.AuthorizationResponse.EXTRA_RESPONSE));
            Environment environment = null;
            // A deserialization failure is only logged, leaving the stored environment null.
            try {
                environment = (Environment) StreamUtils.deserialize(intent.getExtras().getByteArray("environment"));
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
            bundle.putSerializable("value", environment);
        }

        return bundle;
    }

    @Override
    public AuthorizationResponse getResponse(IResultBundle bundle) {
        net.openid.appauth.AuthorizationResponse jsonTokenResponse = null;
        AuthorizationException exception = null;
        try {
            // Each key is parsed only if present; bad JSON in either one aborts with null rather
            // than a partial response.
            if (bundle.getString("id-token") != null)
                jsonTokenResponse = net.openid.appauth.AuthorizationResponse.jsonDeserialize(bundle.getString("id-token"));
            if (bundle.getString("open-id-exception") != null)
                exception = AuthorizationException.fromJson(bundle.getString("open-id-exception"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        AuthorizationResponse authorizationResponse = null;

        // A parsed response wins even when an exception was also stored; with neither present the
        // method returns null.
        if (jsonTokenResponse != null) {
            authorizationResponse = new AuthorizationResponse();
            authorizationResponse.idToken = jsonTokenResponse.idToken;
        } else if (exception != null) {
            authorizationResponse = new AuthorizationResponse();
            AuthenticationError error = new AuthenticationError();
                error.error = exception.error;
                error.errorDescription = exception.errorDescription;
                error.type = AuthenticationError.ErrorType.NONE;
                // Only the user-cancel general error becomes USER_CANCEL_FLOW; every other
                // exception maps to AUTHORIZATION_ERROR.
                if (exception.equals(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW)) {
                    error.type = AuthenticationError.ErrorType.USER_CANCEL_FLOW;
                } else {
                    error.type = AuthenticationError.ErrorType.AUTHORIZATION_ERROR;
                }

            authorizationResponse.authenticationError = error;
        }

        return authorizationResponse;
    }
}
