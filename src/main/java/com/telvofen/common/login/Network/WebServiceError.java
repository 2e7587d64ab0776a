/*
 * Checked exception whose message appends the status code, for example "Bad request. Status code:
 * 400".
 */
package com.telvofen.common.login.Network;

public class WebServiceError extends Exception {

    public WebServiceError(String message, int statusCode) {
        super(message + ". Status code: " + statusCode);
    }
}
