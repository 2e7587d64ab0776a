/*
 * Logging contract with error and info levels, each accepting any object.
 */
package com.telvofen.common.login.Common;

public interface ILog {
    void error(Object message);
    void info(Object message);
}
