/*
 * Base loader for running a synchronization in the background. It holds the preferences and the
 * server-capability provider, and forwards progress to an optional Progressable.
 * executeSynchronization, for subclasses to call, works in a fixed order. It reads the
 * capabilities, resets the sync worker flags and runs the sync. It then turns off capture features
 * the sync reported as not found, saves the capabilities, clears old data and reschedules the
 * periodic worker.
 */
package com.telvofen.time.synchronization;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.ExpiredAuthenticationTokenException;
import com.telvofen.time.core.exception.InvalidValidationsException;
import com.telvofen.time.core.exception.UnauthorizedAccessException;
import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.core.model.SyncResult;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.view.Progressable;

import java.lang.ref.WeakReference;

public abstract class AbstractSynchronizationLoader<T> extends AsyncTaskLoader<T> {

    protected final PreferencesManager preferencesManager;
    protected final ServerCapabilitiesProvider serverCapabilitiesProvider;
    /**
     * Held weakly, so the loader does not keep the progress view reachable. Progress is dropped
     * while this is null, which it is before setProgressable, or after its target has been
     * collected.
     */
    protected WeakReference<Progressable> progressRef;

    protected AbstractSynchronizationLoader(Context context, PreferencesManager preferencesManager, ServerCapabilitiesProvider serverCapabilitiesProvider) {
        super(context);
        this.preferencesManager = preferencesManager;
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
    }

    public void setProgressable(Progressable progressable) {
        progressRef = new WeakReference<>(progressable);
    }

    protected void publishProgress(String progressDescription, final int progressPercentage) {
        if (progressRef != null && progressRef.get() != null) {
            progressRef.get().updateProgress(progressDescription, progressPercentage);
        }
    }

    /**
     * If synchronize throws, the exception propagates before the capabilities are saved, old data
     * cleared or the worker rescheduled.
     */
    protected void executeSynchronization(final SynchronizationHandler.SyncProgressListener syncProgressListener)
            throws UnauthorizedAccessException, ConnectionException, InvalidValidationsException, ExpiredAuthenticationTokenException {

        ServerCapabilitiesData serverCapabilitiesData = serverCapabilitiesProvider.getServerCapabilitiesData();

        SyncWorker.Companion.resetFlags();
        SyncResult syncResult = ServiceManager.getSyncHandler().synchronize(getContext(), preferencesManager,
                serverCapabilitiesData, 23, syncProgressListener);

        //update capabilities flags from the sync result
        if (syncResult.isSyncContactsNotFound()) {
            serverCapabilitiesData.setCaptureContactExclusion(false);
        }
        if (syncResult.isSyncExclusionNotFound()) {
            serverCapabilitiesData.setCaptureExclusion(false);
        }
        // The capability data is saved even when neither flag changed.
        serverCapabilitiesProvider.updateServerCapabilitiesData(serverCapabilitiesData);

        SyncWorker.Companion.clearOldData();

        SyncWorkerScheduler.INSTANCE.reschedule(getContext(), preferencesManager);

    }
}
