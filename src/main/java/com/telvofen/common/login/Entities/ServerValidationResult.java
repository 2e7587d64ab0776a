/*
 * Serializable server-validation outcome, pairing a status with a message.
 */
package com.telvofen.common.login.Entities;

import java.io.Serializable;

public class ServerValidationResult implements Serializable {

    /**
     * Defaults to UNKNOWN until a status is assigned.
     */
    public Result status = Result.UNKNOWN;
    public String message;

    public enum Result {
        ERROR,
        SUCCESS,
        CANT_CONNECT_TO_SERVER,
        SERVER_IS_NOT_SUPPORTED,
        URL_IS_NOT_VALID,
        NETWORK_IS_CURRENTLY_UNAVAILABLE,
        UNKNOWN
    }

}
