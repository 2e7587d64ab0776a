package com.telvofen.time.service;

import android.content.Context;

import com.telvofen.time.core.exception.UnauthorizedAccessException;

/**
 * Interface for handling unauthorized access exceptions
 */
public interface ExceptionHandler {

    /**
     * Called when a server call reports unauthorized access.
     */
    void onUnauthorized(UnauthorizedAccessException ex, Context context);

}
