/*
 * Fetches server capabilities for a URL, saves them through given preferences, then notifies.
 */
package com.telvofen.time.server;

import com.telvofen.time.core.utils.PreferencesManager;

public interface ServerCapabilitiesHandler {
    void updateServerCapabilitiesData(String url, PreferencesManager preferencesToSaveProp, ServerCapabilitiesListener listener);
}
