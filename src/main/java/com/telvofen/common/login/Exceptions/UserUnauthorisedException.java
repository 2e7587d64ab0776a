/*
 * Checked exception for a user who is not authorised, carrying only a message.
 */
package com.telvofen.common.login.Exceptions;

public class UserUnauthorisedException extends Exception {

    public UserUnauthorisedException(String msg) {
        super(msg);
    }
}
