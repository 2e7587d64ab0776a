/*
 * Runs a caller-chosen sequence of account operations in the background and packs the outcome into
 * an AccountDataLoaderResult. The operations are register, select timekeeper, sync, clear stored
 * data, unregister, fetch recent timekeepers, and restore or persist pending entries. Each ACTION_
 * code in params maps through the actions map to an AccountDataAction, and loadInBackground runs
 * them in the listed order, publishing each action's name and a progress position. The actions
 * share state through PreferencesManager; for example, registerAction stores the registration id
 * that selectTkAction and recentTkAction later read. The first exception ends the sequence and is
 * stored in the result rather than thrown.
 */
package com.telvofen.time.loader;

import android.content.Context;
import android.text.TextUtils;

import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.ExpiredAuthenticationTokenException;
import com.telvofen.time.core.exception.NoDefaultTimekeeperException;
import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.AuthResponse;
import com.telvofen.time.core.model.NetworkResponse;
import com.telvofen.time.core.model.RegistrationRequest;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.AppUI;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.service.provider.TelvofenTranslationsProvider;
import com.telvofen.time.synchronization.AbstractSynchronizationLoader;
import com.telvofen.time.synchronization.SynchronizationHandler;
import com.telvofen.time.ui.model.AccountDataLoaderResult;
import com.telvofen.time.utils.TimesheetStartDateHolder;
import com.telvofen.time.web.ITokenRefresher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONException;

public class AccountDataLoader extends AbstractSynchronizationLoader<AccountDataLoaderResult> {

    public static final Logger LOG = Logger.getLogger(AccountDataLoader.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    /**
     * Action codes a caller lists in params; they run in the listed order, and ACTION_SYNC's value
     * 1 also enters the progress arithmetic in loadInBackground.
     */
    public static final int ACTION_SYNC = 1;
    public static final int ACTION_REGISTER = 2;
    public static final int ACTION_CLEAR_ALL = 3;
    public static final int ACTION_UNREGISTER = 4;
    public static final int ACTION_SELECT_TK = 5;
    public static final int ACTION_CLEAR_UNNECESSARY = 7;
    public static final int ACTION_GET_RECENT_TIMEKEEPERS = 8;
    public static final int ACTION_RESTORE_PENDING = 9;
    public static final int ACTION_PERSIST_PENDING = 10;

    /**
     * Used only when selecting a timekeeper meets an expired access token.
     */
    private ITokenRefresher tokenRefresher;
    /**
     * Holds the credentials read by registerAction and the timekeeper chosen for selectTkAction.
     */
    private RegistrationRequest authInfo;
    /**
     * Action codes to run, in order; a code listed twice runs twice.
     */
    private int[] params;
    /**
     * Maps each action code to its action; filled by initActions in the constructor.
     */
    private Map<Integer, AccountDataAction> actions;

    /**
     * Wipes all registration data through the registration service and restores nothing.
     */
    private AccountDataAction clearAllAction = new AccountDataAction() {
        @Override
        public Object performAction(Map<String, Object> params) throws Exception {
            ServiceManager.getRegistrationService().clear(preferencesManager);

            return null;
        }

        @Override
        public String getActionName() {
            return "Cleaning data";
        }
    };
    private AccountDataAction clearUnnecessaryAction = new AccountDataAction() {
        @Override
        public Object performAction(Map<String, Object> params) throws Exception {
            // Read before clear() because clearing erases them; writing them back afterwards keeps
            // the user registered and logged in while other stored data is dropped.
            final String registrationId = preferencesManager.getRegistrationId();
            final String operatorId = preferencesManager.getOperatorId();
            final String timekeeperId = preferencesManager.getTimekeeperId();
            final String passCode = preferencesManager.getPassCode();
            final String accessToken = preferencesManager.getAccessToken();
            final String refreshToken = preferencesManager.getRefreshToken();

            // The timesheet start date is reset to today as part of the clean-up.
            TimesheetStartDateHolder.HOLDER.setStartDate(LocalDate.now());

            ServiceManager.getRegistrationService().clear(preferencesManager);

            preferencesManager.putRegistrationId(registrationId);
            preferencesManager.putOperatorId(operatorId);
            preferencesManager.putTimekeeperId(timekeeperId);
            preferencesManager.putPassCode(passCode);
            preferencesManager.putAccessToken(accessToken);
            preferencesManager.putRefreshToken(refreshToken);

            return null;
        }

        @Override
        public String getActionName() {
            return "Cleaning data";
        }
    };
    private AccountDataAction syncAction = new AccountDataAction() {

        @Override
        public Object performAction(Map<String, Object> params) throws Exception {
            // Fails fast without a network; the ConnectionException carries a translated message
            // for display.
            if (!DeviceUtils.getInstance().isNetworkAvailable(getContext())) {
                throw new ConnectionException(TranslationService.getTranslation(Translations.INTERNET_CONNECTION_ERROR_MESSAGE));
            }

            // Progress window inside the overall 0 to 100 range, set by loadInBackground; the
            // listener hands it to the synchronization so its own progress stays within the
            // window.
            final int start = (Integer) params.get("start");
            final int end = (Integer) params.get("end");

            executeSynchronization(new SynchronizationHandler.SyncProgressListener() {
                @Override
                public void notify(String msg, int progress) {
                    publishProgress(msg, progress);
                }

                @Override
                public int getStartProgressPosition() {
                    return start;
                }

                @Override
                public int getLastProgressPosition() {
                    return end;
                }
            });
            // Reached only when synchronization returns without throwing, so a failed sync leaves
            // the registered flag and last sync time unchanged.
            preferencesManager.putIsRegistered(true);
            preferencesManager.putLastSyncDate(DateTime.now().getMillis());

            // Turns analytics off when settings forbid usage collection; nothing here turns it
            // back on.
            if (preferencesManager.isAnalyticsEnabled() && SettingsService.isNoUsageCollection()) {
                preferencesManager.disableAnalytics();
            }
            return null;
        }

        @Override
        public String getActionName() {
            return "Synchronizing on server";
        }
    };
    private AccountDataAction unregisterAction = new AccountDataAction() {
        @Override
        public Object performAction(Map<String, Object> params) throws Exception {
            // The registration service receives the stored OAuth2 logout URL and login flag along
            // with the registration id.
            ServiceManager.getRegistrationService().unregisterUser(serverCapabilitiesProvider,
                    preferencesManager.getRegistrationId(),
                    preferencesManager.getOAuth2LogOutUrl(),
                    preferencesManager.isLoginAsOAuth2());
            return null;
        }

        @Override
        public String getActionName() {
            return "Unregistering on server";
        }
    };
    private AccountDataAction registerAction = new AccountDataAction() {
        @Override
        public Object performAction(Map<String, Object> params) throws Exception {
            if (!DeviceUtils.getInstance().isNetworkAvailable(getContext())) {
                throw new ConnectionException(TranslationService.getTranslation(Translations.INTERNET_CONNECTION_ERROR_MESSAGE));
            }

            // The server's capabilities decide whether registration uses OAuth.
            boolean oAuthAuthentication = serverCapabilitiesProvider.getServerCapabilitiesData().isOAuthAuthentication();
            AuthResponse authResponse = ServiceManager.getRegistrationService().registerUser(authInfo, oAuthAuthentication);

            // Old data is cleared only after the server has accepted the credentials, so a failed
            // registration leaves earlier data in place.
            ServiceManager.getRegistrationService().clear(preferencesManager);

            String operator = authInfo.getUserName();

            preferencesManager.putOperatorId(operator);
            // The database alias goes to a separate preference when isUsingRekoop is set.
            if (preferencesManager.isUsingRekoop()) {
                preferencesManager.putDatabaseAliasRekoop(authResponse.getDatabase());
            } else {
                preferencesManager.putDatabaseAlias(authResponse.getDatabase());
            }
            preferencesManager.putRegistrationId(authResponse.getRegistrationId());
            preferencesManager.putAccessToken(authResponse.getAccessToken());
            String timekeeper = authResponse.getTimekeeper();
            // The registration id and token are already stored when this throws, so
            // loadInBackground can fetch recent timekeepers for the user to choose from; the
            // exception carries the operator and server response for that step.
            if (TextUtils.isEmpty(timekeeper)) {
                NoDefaultTimekeeperException e = new NoDefaultTimekeeperException("No default timekeeper for operator: " + operator);
                e.setOperator(operator);
                e.setAuthResponse(authResponse);
                throw e;
            }
            preferencesManager.putTimekeeperId(timekeeper);
            return null;
        }

        @Override
        public String getActionName() {
            return "Authenticating on server";
        }
    };
    private AccountDataAction selectTkAction = new AccountDataAction() {
        @Override
        public Object performAction(Map<String, Object> params) throws Exception {
            if (!DeviceUtils.getInstance().isNetworkAvailable(getContext())) {
                throw new ConnectionException(TranslationService.getTranslation(Translations.INTERNET_CONNECTION_ERROR_MESSAGE));
            }

            // Uses the timekeeper chosen in authInfo, not the stored one, which is only updated
            // after the server accepts the selection.
            String timekeeper = authInfo.getTimekeeper();
            if (TextUtils.isEmpty(timekeeper)) {
                throw new Exception("Timekeeper is empty");
            }
            try {
                ServiceManager.getRegistrationService().selectTimekeeper(preferencesManager.getRegistrationId(), timekeeper);
                preferencesManager.putTimekeeperId(timekeeper);
            } catch (ExpiredAuthenticationTokenException exception) {
                handleTokenExpiredException(timekeeper);
            }
            return null;
        }

        @Override
        public String getActionName() {
            return "Selecting timekeeper";
        }
    };
    private AccountDataAction restorePending = new AccountDataAction() {
        @Override
        public Object performAction(Map<String, Object> params) throws Exception {
            // The server's single-interval flag is passed to the pending data service.
            boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            ServiceManager.getPendingDataService().restorePendingData(getContext(), preferencesManager, singleInterval);

            return null;
        }

        @Override
        public String getActionName() {
            return "Restoring pending entries";
        }
    };
    private AccountDataAction persistPending = new AccountDataAction() {
        @Override
        public Object performAction(Map<String, Object> params) throws Exception {
            boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
            // Uses the timekeeper and operator stored when it runs, so its position in params
            // relative to clear or register actions decides which ids are used.
            ServiceManager.getPendingDataService().persistPendingData(getContext(), preferencesManager.getTimekeeperId(),
                    preferencesManager.getOperatorId(), singleInterval);

            return null;
        }

        @Override
        public String getActionName() {
            return "Persisting pending entries";
        }
    };

    private AccountDataAction recentTkAction = new AccountDataAction() {
        @Override
        public Object performAction(Map<String, Object> params) throws Exception {
            if (!DeviceUtils.getInstance().isNetworkAvailable(getContext())) {
                throw new ConnectionException(TranslationService.getTranslation(Translations.INTERNET_CONNECTION_ERROR_MESSAGE));
            }

            NetworkResponse response = ServiceManager.getRegistrationService().getRecentTimekeepers(preferencesManager.getRegistrationId());
            // The returned list is stored in the result by loadInBackground; params is ignored,
            // which lets the NoDefaultTimekeeperException handler call it with null.
            return ServiceManager.getSearchService().parseTimekeeperSearchJson(response.getResponseStream());
        }

        @Override
        public String getActionName() {
            return "Getting recent timekeepers";
        }
    };

    /**
     * params are the action codes, run in the given order; the actions map is built here so it
     * exists before any load.
     */
    public AccountDataLoader(Context context, PreferencesManager preferencesManager,
                             ServerCapabilitiesProvider scProvider, ITokenRefresher tokenRefresher, RegistrationRequest authInfo,
                             int... params) {
        super(context, preferencesManager, scProvider);

        this.tokenRefresher = tokenRefresher;
        this.authInfo = authInfo;
        this.params = params;

        initActions();
    }

    @Override
    public AccountDataLoaderResult loadInBackground() {
        AccountDataLoaderResult result = new AccountDataLoaderResult();
        try {
            LOG.info("Executing account data loader. Tasks to execute " + (params == null ? 0 : params.length));
            // Progress position at which the current action starts.
            int range = 0;
            int num = params.length;
            // Sync takes four progress slots instead of one, since it reports its own intermediate
            // progress.
            if (arrayContains(ACTION_SYNC, params)) {
                num += 3;
            }
            // Integer division; an empty params array makes num zero, so this throws and the final
            // catch stores the exception in the result.
            int step = 100 / num;
            for (Integer param : params) {
                Map<String, Object> actionParams = new HashMap<>();
                if (param == ACTION_SYNC) {
                    actionParams.put("start", range);
                    // Because param is 1 here, this is 100 - (num - 5) * step; with {REGISTER,
                    // SYNC}, num is 5 and step 20, so register publishes 0 and sync runs from 20
                    // to 100.
                    actionParams.put("end", 100 - (num - param - 4) * step);
                }
                // A code with no entry gives null and the next line throws, ending the sequence
                // through the generic catch.
                AccountDataAction action = actions.get(param);
                LOG.info("Executing task: " + action.getActionName());
                publishProgress(action.getActionName(), range);
                Object res = action.performAction(actionParams);
                // Only the recent-timekeepers action's return value is kept; the other actions
                // return null.
                if (param == ACTION_GET_RECENT_TIMEKEEPERS) {
                    result.setRecentTimekeeper((List) res);
                }
                range += step;
            }

            // Reached only if every action succeeded; refreshes which languages are available.
            TelvofenTranslationsProvider translationsProvider = ((TelvofenTranslationsProvider) AppUI.instance().getTranslationsProvider());
            translationsProvider.refreshLanguageAvailable();
        } catch (WebServiceException | ConnectionException e) {
            // Network and service failures are logged as warnings and handed to the caller in the
            // result.
            LOG.warn(e.getMessage());
            result.setException(e);
        } catch (NoDefaultTimekeeperException e) {
            LOG.info(e.getMessage());
            // Registration succeeded but the server named no default timekeeper, so recent
            // timekeepers are fetched for the user to pick from; if that fetch fails, the
            // exception is returned without them.
            try {
                Object res = actions.get(ACTION_GET_RECENT_TIMEKEEPERS).performAction(null);
                if (res != null) {
                    e.setRecentTimekeepers((List) res);
                }
            } catch (Exception ex) {
                LOG.warn(ex.getMessage());
            }
            result.setException(e);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            result.setException(e);
        }
        return result;
    }

    private void initActions() {
        actions = new HashMap<>();
        actions.put(ACTION_CLEAR_ALL, clearAllAction);
        actions.put(ACTION_CLEAR_UNNECESSARY, clearUnnecessaryAction);
        actions.put(ACTION_REGISTER, registerAction);
        actions.put(ACTION_UNREGISTER, unregisterAction);
        actions.put(ACTION_SYNC, syncAction);
        actions.put(ACTION_SELECT_TK, selectTkAction);
        actions.put(ACTION_GET_RECENT_TIMEKEEPERS, recentTkAction);
        actions.put(ACTION_RESTORE_PENDING, restorePending);
        actions.put(ACTION_PERSIST_PENDING, persistPending);
    }

    private void handleTokenExpiredException(String timekeeper) {
        // Asks tokenRefresher for a new token and, on success, retries the timekeeper selection; a
        // refresh failure is only logged.
        LOG.debug("Expired token status received");
        tokenRefresher.refresh(getContext(), (token) -> {
                    onTokenRefreshed(timekeeper);
                    return null;
                }, (exception) -> {
                    LOG.warn(exception.getMessage());
                    return null;
                }
        );
    }

    private void onTokenRefreshed(String timekeeper) {
        // Same selection as selectTkAction, made after the token refresh; errors are logged and
        // never reach the loader result.
        try {
            ServiceManager.getRegistrationService().selectTimekeeper(preferencesManager.getRegistrationId(), timekeeper);
            preferencesManager.putTimekeeperId(timekeeper);
        } catch (JSONException | WebServiceException | ConnectionException e) {
            LOG.warn(e.getMessage());
        }
    }

    /**
     * Linear scan of the array; used only to detect ACTION_SYNC.
     */
    private static boolean arrayContains(int item, int[] array) {
        for (int address : array) {
            if (address == item) return true;
        }
        return false;
    }

    /**
     * One step of the loader: performAction returns a value for the result (only recent
     * timekeepers uses it), and getActionName is both logged and published as progress text.
     */
    private interface AccountDataAction {
        Object performAction(Map<String, Object> params) throws Exception;

        String getActionName();
    }
}
