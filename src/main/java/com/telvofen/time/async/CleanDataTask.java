/*
 * Signs the user out and wipes local data in the background, behind a progress dialog the user
 * cannot dismiss. An Integer flag picks the steps, and both run when no flag is given.
 * FLAG_UNREGISTER persists pending data, unregisters with the server, and marks the user
 * unregistered. FLAG_CLEAN clears registration data through the registration service. If
 * persisting fails, the task stops with that exception and clears nothing; later failures are only
 * logged and cleaning continues. The callback runs only when no exception was stored.
 */
package com.telvofen.time.async;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.telvofen.time.core.gd.GoodDynamics;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.BitwiseUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.dialog.lsupport.ProgressLDialog;

import org.apache.log4j.Logger;

public class CleanDataTask extends AlertBasedAsync<Integer, Void> {
    private static final Logger LOG = Logger.getLogger(CleanDataTask.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    private final PreferencesManager mPreferencesManager;
    private final ServerCapabilitiesProvider serverCapabilitiesProvider;

    public static final int FLAG_UNREGISTER = 1;
    public static final int FLAG_CLEAN = 2;
    /**
     * FLAG_ALL equals 3 (1 | 2) and is the default when execute is called without a flag.
     */
    private static final int FLAG_ALL = FLAG_UNREGISTER | FLAG_CLEAN;

    private CleanDataTaskCallback mCleanDataTaskCallback;

    public CleanDataTask(final Context context,
                         final FragmentManager fragmentManager,
                         final PreferencesManager preferencesManager,
                         final ServerCapabilitiesProvider serverCapabilitiesProvider,
                         final CleanDataTaskCallback cleanDataTaskCallback) {
        super(context, fragmentManager);
        this.mPreferencesManager = preferencesManager;
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
        this.mCleanDataTaskCallback = cleanDataTaskCallback;
        // The dialog is built here so the base class shows it in onPreExecute; making it not
        // cancelable keeps it open while data is removed.
        alertDialog = new ProgressLDialog();
        alertDialog.setTitle(TranslationService.getTranslation(Translations.SIGNING_OUT));
        alertDialog.setInitialStatus(TranslationService.getTranslation(Translations.CLEANING_DATA));
        alertDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(final Integer... flags) {
        int flag = FLAG_ALL;
        // Only the first value counts; execute(FLAG_CLEAN) clears without unregistering, and
        // execute(FLAG_UNREGISTER) unregisters without clearing.
        if(flags != null && flags.length>0 )
            flag = flags[0];
        if (BitwiseUtils.hasFlag(FLAG_UNREGISTER, flag)) {
            boolean pendingDataPersisted = false;
            try {
                final boolean isSingleInterval =  this.serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
                ServiceManager.getPendingDataService().persistPendingData(context, mPreferencesManager.getTimekeeperId(), mPreferencesManager.getOperatorId(), isSingleInterval);
                // The flag is set right after persisting so the catch block can tell a persist
                // failure from a later unregister or preference failure.
                pendingDataPersisted = true;

                ServiceManager.getRegistrationService().unregisterUser(
                        serverCapabilitiesProvider,
                        mPreferencesManager.getRegistrationId(),
                        mPreferencesManager.getOAuth2LogOutUrl(),
                        mPreferencesManager.isLoginAsOAuth2());

                mPreferencesManager.putIsRegistered(false);
                if (GoodDynamics.isEnabled()) {
                    GoodDynamics.setAuthorized(false);
                }
            } catch (Exception e) {
                // Only the message is logged, without the stack trace.
                LOG.error(e.getMessage());
                // Nothing is cleared while the pending data is not persisted, so none of it is lost.
                if (!pendingDataPersisted) {
                    // Storing the exception makes onPostExecute call onException, so the
                    // cleaned-data callback is not run.
                    exception = e;
                    return null;
                }
            }
        }

        // This step is also reached when unregistering failed after pending data was persisted, so
        // local data is cleared even then.
        if (BitwiseUtils.hasFlag(FLAG_CLEAN, flag))
            ServiceManager.getRegistrationService().clear(mPreferencesManager);

        return null;
    }

    @Override
    protected void onException(final Exception e) {
        // Only logs; the cleaned-data callback is not invoked on this path.
        LOG.error(e);
    }

    @Override
    protected void onResult(final Void aVoid) {
        // Exceptions thrown by the callback are logged so they do not escape onPostExecute on the
        // UI thread.
        if (mCleanDataTaskCallback != null)
            try {
                mCleanDataTaskCallback.onDataCleaned();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }

    }

    /**
     * Invoked on the UI thread after a run that stored no exception.
     */
    public interface CleanDataTaskCallback {
        void onDataCleaned();
    }
}
