/*
 * Serializable record pairing an application name with its array of environments.
 */
package com.telvofen.common.login.Entities;

import java.io.Serializable;

public class Application implements Serializable {

    public String name;
    public Environment[] environments;
}
