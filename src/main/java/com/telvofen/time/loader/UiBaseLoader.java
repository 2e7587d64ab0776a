/*
 * Caches the last loaded result in mData so it can be redelivered when the loader restarts, and
 * passes each discarded result to releaseResources. deliverResult, onStartLoading, onReset and
 * onCanceled release a result when it is replaced, arrives after reset, is cancelled, or is
 * dropped on reset.
 */
package com.telvofen.time.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.Serializable;

public abstract class UiBaseLoader<T> extends AsyncTaskLoader<T> implements Serializable {

    private static final long serialVersionUID = 7360552426957488483L;

    protected T mData;

    public UiBaseLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            if (data != null) {
                releaseResources(data);
            }
            return;
        }
        T oldData = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
        // The identity check stops a redelivered cached result from being released while it is
        // still in use.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // Loads again when content changed or nothing is cached; otherwise the cached result is
        // enough.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        if (data != null) {
            releaseResources(data);
        }
    }

    /**
     * Hook for subclasses to free a discarded result; by default it does nothing.
     */
    protected void releaseResources(T data) {}
}
