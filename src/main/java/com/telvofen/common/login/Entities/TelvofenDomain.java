/*
 * Serializable root holding the array of applications, each with its environments.
 */
package com.telvofen.common.login.Entities;

import java.io.Serializable;

public class TelvofenDomain implements Serializable {
    public Application[] applications;
}
