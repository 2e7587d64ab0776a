/*
 * Brings the login screen from a stored session to the main app by refreshing server capabilities
 * for the saved base URL and then running the account data loader. The loader reports progress
 * through the inherited logo and status views. A successful load can warn once about old restored
 * entries before moving on to the main screen. A failure either shows a warning dialog and pops
 * the back stack, or opens timekeeper selection. The fragment manager work is posted to a Handler
 * rather than done inside the loader callback.
 */
package com.telvofen.time.ui.fragment.login;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvofen.time.R;
import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.NoConnectionException;
import com.telvofen.time.core.exception.NoDefaultTimekeeperException;
import com.telvofen.time.core.exception.UnauthorizedAccessException;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.ApiUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.loader.AccountDataLoader;
import com.telvofen.time.loader.LoaderIDs;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.AbstractSynchronizationLoader;
import com.telvofen.time.ui.dialog.AlertsUtils;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;
import com.telvofen.time.ui.model.AccountDataLoaderResult;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class InitializationFragment extends LoginProgressFragment implements
        LoaderManager.LoaderCallbacks<AccountDataLoaderResult> {

    public static final String TAG = InitializationFragment.class.getName();
    public static final Logger LOG = Logger.getLogger(
            InitializationFragment.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Normalizes the stored base URL first, so that the capabilities request and later loader
        // calls target the same server.
        String baseUrl = ApiUtils.getBaseUrl(preferencesManager.getBaseUrl());
        ServiceManager.getServerCapabilitiesHandler().updateServerCapabilitiesData(baseUrl, preferencesManager,
                () -> {
                    // The callback can arrive after the fragment has been detached, so a null
                    // activity ends it without starting the loader.
                    if (getActivity() == null) {
                        return;
                    }
                    // restartLoader drops any earlier loader with this ID so a fresh load runs,
                    // and forceLoad starts it at once instead of waiting for a start trigger.
                    getActivity().getSupportLoaderManager().restartLoader(
                            LoaderIDs.REGISTRATION_LOADER.ordinal(), new Bundle(), this).forceLoad();
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_initialization, container, false);
        init(root);
        return root;
    }


    @Override
    public Loader<AccountDataLoaderResult> onCreateLoader(int i, Bundle bundle) {
        // Builds the loader from the dependencies created in the parent onCreate, so this only
        // works after super.onCreate has run.
        AbstractSynchronizationLoader<AccountDataLoaderResult> loader = new AccountDataLoader(
                getActivity(), preferencesManager, serverCapabilitiesProvider, tokenRefresher, null, 9, 1);
        // Progress updates from the loader go to updateProgress, which moves the logo overlay and
        // the status text.
        loader.setProgressable(this);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<AccountDataLoaderResult> loader,
                               final AccountDataLoaderResult result) {

        // A null result has no exception and is handled as a success.
        Exception exception = result == null ? null : result.getException();

        if (exception == null) {
            long oldestRestoredDate =
                    preferencesManager.getOldestRestoredDate();
            // A positive value marks a pending restored date; after the toast it is set to -1, so
            // the warning shows only once.
            if (oldestRestoredDate > 0) {
                // Example: if entry days is 30 and the oldest restored date is 40 days ago, its
                // millis fall below now minus 30 days, so the toast fires.
                if (oldestRestoredDate <
                        DateTime.now().minusDays(SettingsService.getMobileTimEntryDays()).getMillis()) {
                    AlertsUtils.toast(getActivity(), TranslationService.getTranslation(
                            Translations.PENDING_RESTORED));
                    preferencesManager.putOldestRestoredDate(-1);
                }
            }
            goToMainActivity();
        } else {
            // Resetting the loader stops it and drops its result, so a later login attempt loads
            // again instead of getting this failure back.
            if (loader != null) {
                loader.reset();
            }
            final Exception finalException = exception;
            // Android does not allow fragment transactions or dialogs to be committed inside
            // onLoadFinished, so this work is posted to the main looper and runs after the
            // callback returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    // The connection error text is the default for any exception that is not
                    // matched below.
                    String errorMessage = TranslationService.getTranslation(Translations.CONNECTION_ERROR);
                    if (finalException instanceof NoConnectionException) {
                        errorMessage = TranslationService.getTranslation(Translations.NETWORK_ERROR);
                    } else if (finalException instanceof ConnectionException) {
                        errorMessage = TranslationService.getTranslation(Translations.CONNECTION_ERROR);
                    } else if (finalException instanceof UnauthorizedAccessException) {
                        errorMessage = "Invalid username or password are specified";
                    } else if (finalException instanceof NoDefaultTimekeeperException) {
                        // A null message means no dialog and no back stack pop, so the newly
                        // pushed selection fragment stays visible.
                        errorMessage = null;
                        Bundle bundle = new Bundle();
                        // The caught exception is passed to the selection fragment under the key
                        // "recent_tk".
                        bundle.putSerializable("recent_tk", exception);
                        Fragment fragment = Fragment.instantiate(getActivity(),
                                LoginSelectTimekeeperFragment.Companion.getTAG(), bundle);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(com.telvofen.time.ui.R.anim.slide_in_in, com.telvofen.time.ui.R.anim.slide_in_out, com.telvofen.time.ui.R.anim.slide_out_in, com.telvofen.time.ui.R.anim.slide_out_out);
                        transaction.replace(com.telvofen.time.ui.R.id.fragment, fragment, LoginSelectTimekeeperFragment.Companion.getTAG());
                        // Adding to the back stack lets Back return from timekeeper selection to
                        // this screen.
                        transaction.addToBackStack(LoginSelectTimekeeperFragment.Companion.getTAG());
                        transaction.commit();
                    } else {
                        // Exceptions of other types are logged and then shown with the default
                        // connection error text.
                        LOG.error(finalException.getMessage(), exception);
                    }
                    if (errorMessage != null) {
                        WarningDialog.showWarningDialog(getFragmentManager(),
                                errorMessage, LDialogFragment.TAG.INVALID_USER_NAME_OR_PASSWORD.name());
                    }
                    // The back stack is popped in every error case shown in a dialog, but not after
                    // the timekeeper fragment was pushed.
                    if (errorMessage != null) {
                        getFragmentManager().popBackStack();
                    }
                }
            });
        }
    }

    /**
     * Nothing from the loader's data is held here, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader<AccountDataLoaderResult> loader) {
    }

    @Override
    protected View getLogoProgress(View view) {
        return view.findViewById(R.id.logoProgress);
    }

    @Override
    protected TextView getProgressStatus(View view) {
        return view.findViewById(com.telvofen.time.ui.R.id.progress_status);
    }

    @Override
    protected ImageView getLogo(View view) {
        return view.findViewById(com.telvofen.time.ui.R.id.logo);
    }
}
