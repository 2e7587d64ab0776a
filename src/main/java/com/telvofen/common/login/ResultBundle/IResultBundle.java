/*
 * Read access to a keyed result bundle: raw values, typed getters, the key set and presence
 * checks.
 */
package com.telvofen.common.login.ResultBundle;

import java.util.Set;

public interface IResultBundle {
    Object get(String key);
    boolean has(String ... keys);
    Set<String> keys();
    boolean getBoolean(String key);
    String getString(String key);
}
