/*
 * Wraps one PreferencesProvider in typed getters and setters, using one string key per setting,
 * and each getter supplies its own default when nothing is stored. The provider is a static field
 * created by the first constructor call, so every instance reads and writes the same store, and
 * the Context given to later constructors goes unused. Some reads are derived from others:
 * isUsingRekoop falls back on isRegistered, isFirstSync tests the last-sync sentinel, and the memo
 * mode accessors consult SettingsService. clear records a chosen set of values, wipes the provider
 * and writes that set back, so every other setting returns to its getter default.
 */
package com.telvofen.time.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telvofen.time.core.entity.LoginType;
import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.model.NameDisplay;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.preferences.PreferencesProvider;
import com.telvofen.time.core.utils.preferences.PreferencesProviderFactory;

import org.apache.log4j.Logger;

public class PreferencesManager {

    /**
     * Only getAppVersion logs through this, when the package lookup fails.
     */
    private static final Logger LOG = Logger.getLogger(
            PreferencesManager.class.getSimpleName(),
            TelvoFenLoggerFactory.getInstance());

    /**
     * Key for the flag that putMemoMode and getMemoMode keep, under the memo mode names.
     */
    public static final String ENTRY_CREATION_MODE = "entry_creation_mode";
    /**
     * The mask and params keys are read back together by getFilter into a single DataFilter.
     */
    public static final String FILTER_MASK = "filter_mask";
    public static final String FILTER_PARAMS = "filter_params";

    public static final String IS_REGISTERED = "is_registered";
    public static final String DATABASE_ALIAS = "db_alias";
    public static final String DATABASE_ALIAS_REKOOP = "db_alias_rekoop";
    public static final String PASS_CODE = "pin_code";
    public static final String SERVER_VERSION = "server_version";

    /**
     * These three keys are private, so other classes reach these values only through the accessors
     * below.
     */
    private static final String SELECTED_TAB = "selectedTab";
    private static final String SELECTED_DATA_CATEGORY = "selectedDataCategory";
    private static final String SELECTED_FRAGEMENT = "selectedFragment";
    public static final String CAPTURE_GROUPING = "capture_grouping";
    public static final String REGISTRATION_ID = "registration_id";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh-token";
    public static final String BASE_URL = "base_url";
    public static final String OPERATOR_ID = "operator_id";
    public static final String TIMEKEEPER_ID = "timekeeper_id";

    public static final String USERNAME_KEY = "login-username";
    public static final String EMAIL_KEY = "login-email";
    public static final String LOGIN_AS_OAUTH2 = "login-as-oauth2";
    public static final String LOGIN_TYPE = "login-type";
    public static final String LOGIN_ENVIRONMENT = "login-environment";
    public static final String OAUTH2_LOG_OUT_URL = "oauth2_log_out_url";

    private static final String IS_FINGERPRINT_ENABLED = "is-fingerprint-enabled";
    private static final String FORCE_TO_ENABLE_FINGERPRINT = "force-to-enable-fingerprint";
    private static final String IS_ANALYTICS_ENABLED = "is-analytics-enabled"; // Allow the user to enable/disable analytics

    public static final String AIR_WATCH_INIT = "air_watchInit";

    // Name of property from preferences determining if still we need to encrypt the database
    public static final String NEED_ENCRYPT = "_needEncrypt";

    /**
     * Read by showConflictsDialog, which returns true until false is stored.
     */
    public static final String SHOW_CONFLICTS_DIALOG = "conflicts";

    // Name of property to store the datetime for oldest entry
    // restored from server during first syncing
    public static final String OLDEST_RESTORED_ENTRY_DATE = "_oldestRestored";

    public static final String LAST_SYNC = "last_sync";

    public static final String SHOW_CAPTURED_TIME = "show_captured_time";

    /**
     * These four tags are the only highlight keys that clear carries over; any other tab passed to
     * setHighlightSeen is lost on clear.
     */
    public static final String TAG_DASHBOARD = "DashboardFragment";
    public static final String TAG_TIME_SAVER = "TimeSaverFragment";
    public static final String TAG_TIMESHEET_ENTRY_LIST = "TimesheetEntryListFragment";
    public static final String TAG_ENTRY_DETAILS = "EntryDetailsFragment";

    public static final String NAME_DISPLAY = "name_display";
    public static final String PASSWORD_ATTEMPTS = "password_attempts_left";
    public static final String USE_REKOOP = "use_rekoop";
	public static final String SYNC_CONTACT_TIMESTAMP = "sync_contact_timestamp";
    public static final String SERVER_CAPABILITIES = "server_capabilities_data";
    public static final String SYNC_SERVER_CAPABILITIES = "sync_server_capabilities_timestamp";
    public static final String LAST_FORCED_EXCLUSIONS_SYNC = "last_forced_exclusions_sync";
    public static final String UNIQUE_DEVICE_ID = "unique_device_id";

    /**
     * Shared by all instances; it is assigned once, by the first constructor call that finds it
     * null, and is never replaced afterwards.
     */
    private static PreferencesProvider provider;

    /**
     * The context matters only on the first construction, because it is used only to build the
     * shared provider.
     */
    public PreferencesManager(Context context) {
        if (provider == null) {
            provider = PreferencesProviderFactory.INSTANCE.createProvider(context);
        }
    }

    public void putEmail(String email) {
        provider.putString(EMAIL_KEY, email);
    }

    public String getEmail() {
        // Defaults to null, not the empty string. Callers must null-check the email, the username,
        // the pass code, the selected fragment, the capabilities JSON and the device id.
        return provider.getString(EMAIL_KEY, null);
    }

    public void putUsername(String username) {
        provider.putString(USERNAME_KEY, username);
    }

    public String getUsername() {
        return provider.getString(USERNAME_KEY, null);
    }

    public void putDatabaseAlias(String databaseAlias) {
        provider.putString(DATABASE_ALIAS, databaseAlias);
    }

    public String getDatabaseAlias() {
        // Unset string settings such as this alias, the tokens, the base URL and the IDs read back
        // as the empty string rather than null.
        return provider.getString(DATABASE_ALIAS, "");
    }

    @Deprecated
    public void putDatabaseAliasRekoop(String databaseAliasRekoop) {
        provider.putString(DATABASE_ALIAS_REKOOP, databaseAliasRekoop);
    }

    @Deprecated
    public String getDatabaseAliasRekoop() {
        return provider.getString(DATABASE_ALIAS_REKOOP, "");
    }

    public void putServerVersion(String version) {
        provider.putString(SERVER_VERSION, version);
    }

    public String getServerVersion() {
        return provider.getString(SERVER_VERSION, "");
    }

    public void putUsingRekoop(boolean usingRekoop) {
        provider.putBoolean(USE_REKOOP, usingRekoop);
    }

    public boolean isFingerprintEnabled() {
        return provider.getBoolean(IS_FINGERPRINT_ENABLED, false);
    }

    public void disableFingerprint() {
        provider.putBoolean(IS_FINGERPRINT_ENABLED, false);
    }

    public void enableFingerprint() {
        provider.putBoolean(IS_FINGERPRINT_ENABLED, true);
    }

    public boolean isForceToEnableFingerprint() {
        // Defaults to true, so fingerprint enabling is forced until notForceToEnableFingerprint
        // stores false.
        return provider.getBoolean(FORCE_TO_ENABLE_FINGERPRINT, true);
    }

    public void notForceToEnableFingerprint() {
        provider.putBoolean(FORCE_TO_ENABLE_FINGERPRINT, false);
    }

    public void forceToEnableFingerprint() {
        provider.putBoolean(FORCE_TO_ENABLE_FINGERPRINT, true);
    }

    public boolean isAnalyticsEnabled() {
        // Analytics count as enabled until disableAnalytics stores false.
        return provider.getBoolean(IS_ANALYTICS_ENABLED, true);
    }

    public void disableAnalytics() {
        provider.putBoolean(IS_ANALYTICS_ENABLED, false);
    }

    public void enableAnalytics() {
        provider.putBoolean(IS_ANALYTICS_ENABLED, true);
    }

    public boolean isUsingRekoop() {
        // With no stored value, the result is the opposite of isRegistered: an unregistered user
        // reads true, a registered one false. Once a value is stored, including by clear(true),
        // registration no longer affects it.
        return provider.getBoolean(USE_REKOOP, !isRegistered());
    }

    public void putRegistrationId(String registrationId) {
        provider.putString(REGISTRATION_ID, registrationId);
    }

    public String getRegistrationId() {
        return provider.getString(REGISTRATION_ID, "");
    }

    public void putAccessToken(String accessToken) {
        provider.putString(ACCESS_TOKEN, accessToken);
    }

    public void putRefreshToken(String refreshToken) {
        provider.putString(REFRESH_TOKEN, refreshToken);
    }

    public String getRefreshToken() {
        return provider.getString(REFRESH_TOKEN, "");
    }

    public String getAccessToken() {
        return provider.getString(ACCESS_TOKEN, "");
    }

    public void putCaptureGrouping(int resId) {
        provider.putInt(CAPTURE_GROUPING, resId);
    }

    public int getCaptureGrouping() {
        // Returns -1 when no grouping has been stored.
        return provider.getInt(CAPTURE_GROUPING, -1);
    }

    public void putBaseUrl(String baseUrl) {
        provider.putString(BASE_URL, baseUrl);
    }

    public String getBaseUrl() {
        return provider.getString(BASE_URL, "");
    }

    @SuppressLint("DefaultLocale")
    public void putOperatorId(String operatorId) {
        // Uppercases with the default locale, so "ab12" is stored as "AB12"; the annotation
        // silences lint's warning about that locale. A null id is passed to the provider
        // unchanged.
        String newOperatorId = (operatorId != null) ? operatorId.toUpperCase() : null;
        provider.putString(OPERATOR_ID, newOperatorId);
    }

    public String getOperatorId() {
        return provider.getString(OPERATOR_ID, "");
    }

    public void putOAuth2LogOutUrl(String logOutUrl) {
        provider.putString(OAUTH2_LOG_OUT_URL, logOutUrl);
    }

    public String getOAuth2LogOutUrl() {
        return provider.getString(OAUTH2_LOG_OUT_URL, "");
    }

    @Deprecated
    public void putLoginAsOAuth2(boolean oAuth) {
        provider.putBoolean(LOGIN_AS_OAUTH2, oAuth);
    }

    public LoginType getLoginType(){
        // An unset value reads as the Basic login type's int, which is then mapped back through
        // LoginType.fromInt.
        int loginTypeValue = provider.getInt(LOGIN_TYPE, LoginType.Basic.getValue());
        return LoginType.fromInt(loginTypeValue);
    }

    public void putLoginType(LoginType loginType) {
        // Stores the enum's int value, not its name, so getLoginType depends on getValue and
        // fromInt staying consistent.
        provider.putInt(LOGIN_TYPE, loginType.getValue());
    }

    @Deprecated
    public boolean isLoginAsOAuth2() {
        return provider.getBoolean(LOGIN_AS_OAUTH2, false);
    }

    public void putLoginEnvironment(String loginEnvironment) {
        provider.putString(LOGIN_ENVIRONMENT, loginEnvironment);
    }

    public String getLoginEnvironment() {
        return provider.getString(LOGIN_ENVIRONMENT, "");
    }

    @SuppressLint("DefaultLocale")
    public void putTimekeeperId(String timekeeperId) {
        String newTimekeeperId = (timekeeperId != null) ? timekeeperId.toUpperCase() : null;
        provider.putString(TIMEKEEPER_ID, newTimekeeperId);
    }

    public String getTimekeeperId() {
        return provider.getString(TIMEKEEPER_ID, "");
    }

    public boolean isRegistered() {
        return provider.getBoolean(IS_REGISTERED, false);
    }

    public boolean isLoggedIn() {
        // Login state is the same stored flag as registration; there is no separate logged-in key.
        return isRegistered();
    }

    public void putIsRegistered(boolean isRegistered) {
        provider.putBoolean(IS_REGISTERED, isRegistered);
    }

    public boolean needEncrypt() {
         // Defaults to true. Both forms of clear write this value back, so it survives every
         // clear.
         return provider.getBoolean(NEED_ENCRYPT, true);
    }

    public void putNeedEncrypt(boolean needEncrypt) {
        provider.putBoolean(NEED_ENCRYPT, needEncrypt);
    }

    public void putLastSyncDate(long date) {
        provider.putLong(LAST_SYNC, date);
    }

    public long getLastSyncDate() {
        // -1 is the sentinel for never synced; isFirstSync relies on it.
        return provider.getLong(LAST_SYNC, -1L);
    }

    public boolean isFirstSync() {
        // True until a date other than -1 is stored, and true again after any clear, because
        // LAST_SYNC is not restored.
        return getLastSyncDate() == -1L;
    }

    public void putOldestRestoredDate(long date) {
        provider.putLong(OLDEST_RESTORED_ENTRY_DATE, date);
    }

    public long getOldestRestoredDate() {
        // Uses the same -1 sentinel for no restored entry.
        return provider.getLong(OLDEST_RESTORED_ENTRY_DATE, -1L);
    }

    public void putShowConflictsDialog(boolean shouldShow) {
        provider.putBoolean(SHOW_CONFLICTS_DIALOG, shouldShow);
    }

    public boolean showConflictsDialog() {
        return provider.getBoolean(SHOW_CONFLICTS_DIALOG, true);
    }

    public void putFilterMask(int mask) {
        provider.putInt(FILTER_MASK, mask);
    }

    public void putFilterParams(String params) {
        provider.putString(FILTER_PARAMS, params);
    }

    public DataFilter getFilter() {
        DataFilter dataFilter = new DataFilter();

        // An unset mask reads as 255, with bits 0 to 7 set, and unset params read as the empty
        // string.
        int mask = provider.getInt(FILTER_MASK, 255);
        String params = provider.getString(FILTER_PARAMS, "");

        dataFilter.setMask(mask);
        dataFilter.setParams(params);

        return dataFilter;
    }

    public void putNameDisplayId(int nameDisplayId) {
        provider.putInt(NAME_DISPLAY, nameDisplayId);
    }

    /**
     * The caller picks the default. clear passes -1 so it can tell whether an id was ever stored.
     */
    public int getNameDisplayId(int defaultId) {
        return provider.getInt(NAME_DISPLAY, defaultId);
    }

    public NameDisplay getNameDisplay(int resId) {
        // The caller's resId serves as the fallback id when none is stored, and the chosen id is
        // resolved by NameDisplay.Companion.getById.
        return NameDisplay.Companion.getById(getNameDisplayId(resId));
    }

    public void putPassCode(String passCode) {
        provider.putString(PASS_CODE, passCode);
    }

    public String getPassCode() {
        return provider.getString(PASS_CODE, null);
    }

    public void putSelectedFragment(String tag) {
        provider.putString(SELECTED_FRAGEMENT, tag);
    }

    public String getSelectedFragement() {
        return provider.getString(SELECTED_FRAGEMENT, null);
    }


    public void putSelectedTab(Integer index) {
        // The Integer is unboxed for putInt, so a null index throws a NullPointerException.
        // putDataCategory has the same rule.
        provider.putInt(SELECTED_TAB, index);
    }

    public int getSelectedTab() {
        // Tab index 2 is used until a tab has been stored.
        return provider.getInt(SELECTED_TAB, 2);
    }

    public void putDataCategory(Integer position) {
        provider.putInt(SELECTED_DATA_CATEGORY, position);
    }

    public int getDataCategory() {
        return provider.getInt(SELECTED_DATA_CATEGORY, 0);
    }

    public int getPasswordAttempts() {
        // Reads 0 when nothing is stored, and clear removes this count in both forms.
        return provider.getInt(PASSWORD_ATTEMPTS, 0);
    }

    public void putPasswordAttempts(int attempts) {
        provider.putInt(PASSWORD_ATTEMPTS, attempts);
    }

    public void putShowCapturedTime(boolean show) {
        provider.putBoolean(SHOW_CAPTURED_TIME, show);
    }

    public boolean showCapturedTime() {
        return provider.getBoolean(SHOW_CAPTURED_TIME, true);
    }

    /**
     * While voice recognition is disabled in SettingsService, false is stored whatever the caller
     * passed.
     */
    public void putMemoMode(boolean mode) {
        if (SettingsService.isVoiceRecognitionDisabled()) {
            mode = false;
        }
        provider.putBoolean(ENTRY_CREATION_MODE, mode);
    }

    public boolean getMemoMode() {
        // The setting check comes before the stored value, so a true stored earlier still reads
        // false while voice recognition is disabled.
        if (SettingsService.isVoiceRecognitionDisabled()) {
            return false;
        }
        return provider.getBoolean(ENTRY_CREATION_MODE, false);
    }

    public boolean isAwRegistered() {
        return provider.getBoolean(AIR_WATCH_INIT, false);
    }

    public void setAwRegistered(boolean isRegistered) {
        provider.putBoolean(AIR_WATCH_INIT, isRegistered);
    }

    public void setHighlightSeen(String tab, boolean hasBeenViewed) {
        // The key is the tab plus "_highlight", for example "DashboardFragment_highlight", so any
        // string names its own flag.
        provider.putBoolean(tab + "_highlight", hasBeenViewed);
    }

    public boolean isHighlightSeen(String tab) {
        return provider.getBoolean(tab + "_highlight", false);
    }

    /**
     * Reads the version name from the PackageManager, not from the provider. Any exception is
     * logged and the text "INVALID_VERSION" is returned in its place.
     */
    public String getAppVersion(Context context) {
        String versionName;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            versionName = "INVALID_VERSION";
        }
        return versionName;
    }

    public long getContactsLastUpdate() {
        // The contacts timestamp and the capabilities reset time both default to 0 when unset.
        return provider.getLong(SYNC_CONTACT_TIMESTAMP,  0L);
    }

    public void setContactsLastUpdate(long timestamp) {
        provider.putLong(SYNC_CONTACT_TIMESTAMP, timestamp);
    }

    public long getServerCapabilitiesLastReset() {
        return provider.getLong(SYNC_SERVER_CAPABILITIES,  0L);
    }

    public void setServerCapabilitiesLastReset(long timestamp) {
        provider.putLong(SYNC_SERVER_CAPABILITIES, timestamp);
    }

    public String getServerCapabilitiesJson() {
        return provider.getString(SERVER_CAPABILITIES,  null);
    }

    /**
     * Also records the current time as the capabilities reset time, unlike
     * updateServerCapabilitiesJson, which only replaces the JSON.
     */
    public void setServerCapabilitiesJson(String serverCapabilitiesJson) {
        provider.putString(SERVER_CAPABILITIES, serverCapabilitiesJson);
        setServerCapabilitiesLastReset(System.currentTimeMillis());
    }

    public void updateServerCapabilitiesJson(String serverCapabilitiesJson) {
        provider.putString(SERVER_CAPABILITIES, serverCapabilitiesJson);
    }

    public long getLastForcedExclusionsSync() {
        return provider.getLong(LAST_FORCED_EXCLUSIONS_SYNC, 0);
    }

    public void setLastForcedExclusionsSync(long timestamp) {
        provider.putLong(LAST_FORCED_EXCLUSIONS_SYNC, timestamp);
    }

    public String getUniqueDeviceId() {
        return provider.getString(UNIQUE_DEVICE_ID, null);
    }

    public void setUniqueDeviceId(String uniqueDeviceId) {
        provider.putString(UNIQUE_DEVICE_ID, uniqueDeviceId);
    }

    /**
     * A full clear keeps the selected settings listed in clear(boolean).
     */
    public void clear() {
        clear(true);
    }

    /**
     * Every kept value is read before provider.clear, because the wipe removes them all; moving a
     * read below the wipe would store defaults instead. With full false, only the encryption flag
     * is written back.
     */
    public void clear(boolean full) {
        // some information that should not be removed
        boolean needEncrypt = needEncrypt();
        String uniqueDeviceId = getUniqueDeviceId();
        String baseUrl = getBaseUrl();
        String databaseAlias = getDatabaseAlias();
        String databaseAliasRekoop = getDatabaseAliasRekoop();
        int nameDisplayId = getNameDisplayId(-1);
        boolean showCapturedTime = showCapturedTime();
        // Read through getMemoMode, so it is already false while voice recognition is disabled,
        // and putMemoMode would force false again anyway.
        boolean memoMode = getMemoMode();
        // Must be read while IS_REGISTERED still exists. After the wipe the derived default would
        // be true, so the result is written back explicitly to keep it.
        boolean usingRekoop = isUsingRekoop();
        LoginType loginType = getLoginType();
        // The sign-out that follows a clear reads it, with the login environment.
        boolean loginAsOAuth2 = isLoginAsOAuth2();
        String loginEnvironment = getLoginEnvironment();
        String serverVersion = getServerVersion();
        String serverCapabilities = getServerCapabilitiesJson();
        String email = getEmail();

        // highlights
        boolean dashboardHighlight = isHighlightSeen(TAG_DASHBOARD);
        boolean entryDetailsHighlight = isHighlightSeen(TAG_ENTRY_DETAILS);
        boolean timeSaverHighlight = isHighlightSeen(TAG_TIME_SAVER);
        boolean timesheetEntryListHighlight = isHighlightSeen(TAG_TIMESHEET_ENTRY_LIST);

        // Clear all
        provider.clear();

        // Put back some information
        if (full) {
            setUniqueDeviceId(uniqueDeviceId);
            putBaseUrl(baseUrl);
            putDatabaseAlias(databaseAlias);
            putDatabaseAliasRekoop(databaseAliasRekoop);
            // Restored only if an id was stored, so an unset display stays unset and keeps using
            // the caller's default.
            if (nameDisplayId != -1) {
                putNameDisplayId(nameDisplayId);
            }
            putShowCapturedTime(showCapturedTime);
            putMemoMode(memoMode);

            // highlights
            setHighlightSeen(TAG_DASHBOARD, dashboardHighlight);
            setHighlightSeen(TAG_ENTRY_DETAILS, entryDetailsHighlight);
            setHighlightSeen(TAG_TIME_SAVER, timeSaverHighlight);
            setHighlightSeen(TAG_TIMESHEET_ENTRY_LIST, timesheetEntryListHighlight);

            putUsingRekoop(usingRekoop);
            putLoginType(loginType);
            putLoginAsOAuth2(loginAsOAuth2);
            putLoginEnvironment(loginEnvironment);
            putServerVersion(serverVersion);
            // Going through the setter stamps the capabilities reset time with the moment of the
            // clear. If no JSON was stored, null is passed back in.
            setServerCapabilitiesJson(serverCapabilities);
            putEmail(email);
        }

        // Outside the branch, so the encryption flag is kept in both forms of clear.
        putNeedEncrypt(needEncrypt);
    }

    /**
     * Writes explicit false values, which read the same as absent keys but stay present after this
     * call.
     */
    public void clearHighlights() {
        setHighlightSeen(TAG_DASHBOARD, false);
        setHighlightSeen(TAG_ENTRY_DETAILS, false);
        setHighlightSeen(TAG_TIME_SAVER, false);
        setHighlightSeen(TAG_TIMESHEET_ENTRY_LIST, false);
    }

}
