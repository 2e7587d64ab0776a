/*
 * Abstract base for a synchronization run. Subclasses implement the two synchronize variants, one
 * with a progress listener and one without, plus a validation reload. Handlers registered through
 * addSynchronizationHandler are collected in a list that subclasses can read.
 */
package com.telvofen.time.synchronization;

import android.content.Context;

import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.ExpiredAuthenticationTokenException;
import com.telvofen.time.core.exception.InvalidValidationsException;
import com.telvofen.time.core.exception.UnauthorizedAccessException;
import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.core.model.SyncResult;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.synchronization.handlers.BaseEntriesSynchronizationHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class SynchronizationHandler {
    /**
     * Kept in registration order; duplicates are allowed, since nothing checks before adding.
     */
    protected List<BaseEntriesSynchronizationHandler> handlers = new ArrayList<BaseEntriesSynchronizationHandler>();

    protected abstract SyncResult synchronize(Context context, PreferencesManager prefs, ServerCapabilitiesData serverCapabilitiesData, int limitPerPage)
            throws ExpiredAuthenticationTokenException, UnauthorizedAccessException, ConnectionException, InvalidValidationsException;

    protected abstract SyncResult synchronize(Context context, PreferencesManager prefs, ServerCapabilitiesData serverCapabilitiesData, int limitPerPage, SyncProgressListener listener)
            throws ExpiredAuthenticationTokenException, UnauthorizedAccessException, ConnectionException, InvalidValidationsException;

    protected abstract void reloadValidations(boolean forceDownload) throws ExpiredAuthenticationTokenException,
            UnauthorizedAccessException, ConnectionException, InvalidValidationsException;

    /**
     * Appends without a null or duplicate check, so registering the same handler twice lists it
     * twice.
     */
    public void addSynchronizationHandler(BaseEntriesSynchronizationHandler handler) {
        handlers.add(handler);
    }

    /**
     * Receives progress reports as a description plus an additionalProgress value, and exposes its
     * start and last progress positions through the two getters.
     */
    public static interface SyncProgressListener {
        void notify(String descr, int additionalProgress);

        int getStartProgressPosition();

        int getLastProgressPosition();
    }
}
