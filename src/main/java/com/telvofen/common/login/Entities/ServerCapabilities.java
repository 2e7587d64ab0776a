/*
 * Serializable flags for single-database and forgotten-credentials support, both false by default.
 */
package com.telvofen.common.login.Entities;

import java.io.Serializable;

public class ServerCapabilities implements Serializable {

    public boolean SingleDatabase = false;
    public boolean ForgotCredentials = false;
}
