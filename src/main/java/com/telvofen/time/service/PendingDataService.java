/*
 * Persists pending captured time and proposed entries to the given file names. The restore side
 * takes a PreferencesManager and may throw SQLException.
 */
package com.telvofen.time.service;

import android.content.Context;

import com.telvofen.time.core.utils.PreferencesManager;

import java.io.IOException;
import java.sql.SQLException;

public interface PendingDataService {

    void persistPendingData(Context context, String capturedTimeFileName,
                             String proposedEntriesFileName, boolean includeAll) throws IOException;

    void restorePendingData(Context context, PreferencesManager preferencesManager, boolean includeAll) throws IOException, SQLException;

}
