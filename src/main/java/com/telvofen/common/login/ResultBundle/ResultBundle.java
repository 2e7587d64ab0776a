/*
 * Wraps an Android Bundle so workflow steps read and write results through IResultBundle. Keys and
 * values live only in the inner Bundle, and the typed getters and putters pass straight through to
 * it.
 */
package com.telvofen.common.login.ResultBundle;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Set;

public class ResultBundle implements IResultBundle {
    private Bundle bundle = new Bundle();

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public boolean getBoolean(String key) {
        return bundle.getBoolean(key);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public Object get(String key) {
        return bundle.get(key);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    @Override
    public Set<String> keys() {
        return bundle.keySet();
    }

    /**
     * Every key must be present. With no keys passed, the loop never runs and the result is true.
     */
    @Override
    public boolean has(String... keys) {
        for (String key : keys) {
            if (!bundle.keySet().contains(key)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the live inner Bundle, so changes made through it show up in this ResultBundle.
     */
    public Bundle getBundle() {
        return this.bundle;
    }

    public void putSerializable(String key, Serializable o) {
        bundle.putSerializable(key, o);
    }
}
