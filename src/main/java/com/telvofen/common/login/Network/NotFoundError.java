/*
 * Web service error fixed to status code 404, used for not-found responses.
 */
package com.telvofen.common.login.Network;

public class NotFoundError extends WebServiceError {
    public NotFoundError(String message) {
        super(message, 404);
    }
}
