/*
 * Contract that converts a result bundle into an AuthorizationResponse.
 */
package com.telvofen.common.login.OAuthOpenIdAuthentication;

import com.telvofen.common.login.ResultBundle.IResultBundle;

public interface IOpenIdResponseHandler {
    AuthorizationResponse getResponse(IResultBundle bundle);
}
