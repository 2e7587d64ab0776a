/*
 * Holds the result of an account data load: an exception, a list of recent Timekeeper entries, or
 * both, since nothing forces only one to be set.
 */
package com.telvofen.time.ui.model;

import com.telvofen.time.core.model.entity.Timekeeper;

import java.util.List;

public class AccountDataLoaderResult {

    private Exception exception;

    private List<Timekeeper> recentTimekeeper;

    public Exception getException() {
        return exception;
    }

    /**
     * Returns this, so the exception can be set in the same expression that creates the result;
     * setRecentTimekeeper does not chain.
     */
    public AccountDataLoaderResult setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    public List<Timekeeper> getRecentTimekeeper() {
        return recentTimekeeper;
    }

    public void setRecentTimekeeper(List<Timekeeper> recentTimekeeper) {
        this.recentTimekeeper = recentTimekeeper;
    }

}
