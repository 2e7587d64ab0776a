/*
 * Serves typed app settings from stored Setting records, where each record's identifier is the key
 * and its name field holds the value text. Every getter goes through getSetting, which reads a
 * shared ConcurrentHashMap cache and, when the key is missing, asks the SettingsProvider held by
 * TelvofenTimeCoreApp, caching only non-null results. Private helpers then read that text as a Y
 * flag, an int, a string or a space-separated list, and fall back to a default when the key is
 * absent. updateSettingsCache and clearCache keep the cache in step with changes; getAllSettings
 * does not use the cache.
 */
package com.telvofen.time.core.settings;

import android.text.TextUtils;

import com.telvofen.time.core.TelvofenTimeCoreApp;
import com.telvofen.time.core.gd.GoodDynamics;
import com.telvofen.time.core.model.entity.Setting;
import com.telvofen.time.core.utils.ConversionUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public final class SettingsService {
    /**
     * Used only by getStartDayOfWeek, to report a week start day that cannot be parsed.
     */
    private static final Logger LOG = Logger.getLogger(SettingsService.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    // Prefix; the numeric suffix is appended in getMaxLengthU.
    private static final String MAXLENGTHU = "maxlengthu";
    private static final String MAXLENGTHCO = "maxlengthco";
    private static final String TIMEKEEPER_NARRATIVE_CODES = "tknarrcodes";
    private static final String DISPLAY_TENTH_ONLY="tenthsonly";
    private static final String DISPLAY_HHMM="displayhhmm";
    private static final String DAY_MAX_HOURS = "daymax";
    private static final String DAY_MAX_HOURS_WARNING = "daymaxwarn";
    private static final String ENTRY_FUTURE_LIMIT = "enfl";
    private static final String ENTRY_PAST_LIMIT = "enpl";
    private static final String ENABLE_EBH = "enableebh";
    private static final String ENABLE_TIME_CAPTURE = "enabletimecapture";
    private static final String ENABLE_TIME_CAPTURE_ENTRIES = "enabletimecaptureinentries";
    private static final String CREATE_BILLABLE_FUTURE_LIMIT = "createbillablefuturelimit";
    private static final String NO_USAGE_COLLECTION = "nousagecollection";
    private static final String NO_NARR_EXPCODE = "nonarrexpcode";
    private static final String MAX_PASSWORD_ATTEMPTS = "maxchangepasswordtrials";
    private static final int MAX_PASSWORD_ATTEMPTS_DEFAULT = 3;
    private static final String DELETE_RELEASED_ENTRIES_FORBIDDEN = "nodeletereleased";
    private static final String DELETE_CONVERTED_ENTRIES_FORBIDDEN = "nodeleteconverted";
    private static final String IS_UNRELEASE_DISABLED = "nounrelease";
    private static final String NO_TEMP_VALIDATIONS = "notemps";
    private static final String FORCE_UPPERCASE_NARRATIVE = "forceuppercasenarr";
    private static final String DUP_CHECK_FIELDS = "dupcheckfields";
    private static final String HIDE_TRANSFER_MENU = "hidetransfer";
    private static final String ALLOW_RETURNS = "allowreturns";
    private static final String NO_COPY_FIELDS = "nocopyfields";
    private static final String WARN_ON_NOTE = "warnonnote";
    private static final String WARN_ON_NOTE_POPUP = "warnonnotepopup";
    private static final String SHOW_WALLED_ENTRIES = "showwalledentries";
    private static final String CAPITALIZE_FIRST_LETTER = "capitalizefirstletter";
    private static final String DISABLE_MRU = "disablemru";
    private static final String MRU_FIELDS = "mrufields";
    private static final String ENABLE_SOFT_CLIENTS = "enablesoftclients";
    private static final String MOBILE_TIME_CAPTURE_DAYS = "mobiletimecapturedays";
    public static final String MOBILE_TIME_ENTRY_DAYS = "mobiletimeentrydays";
    private static final int MOBILE_TIME_CAPTURE_DAYS_DEFAULT = 7;
    public static final int MOBILE_TIME_ENTRY_DAYS_DEFAULT = 45;
    public static final String FORCE_ON_EMPTY_ONLY = "forceonemptyonly";
    public static final String ENABLE_CLIENTS_ONLY = "enableclientsonly";
    public static final String DISABLE_MOBILE_ON_BOARDING = "disablemobileonboarding";
    public static final String COMMENT_FIELD = "commentfield";
    public static final String SHOW_COMMENT = "showcomment";
    public static final String ALLOW_UNRESTRICTED_BILLABLE_OVERRIDES = "allowunrestrictedbillableoverrides";
    private static final String PASSWORD_REQUIRED = "passwordrequired";
    private static final String DISABLE_VOICE_RECOGNITION = "disablevoicerecognition";
    public static final String VALIDATION_ID_REGEX = "validationidregex";
    private static final String NO_SECONDS = "noseconds";
    private static final String WORK_OVERNIGHT_ALLOWED = "workovernightallowed";
    private static final String UNIQUE_TEMP_NUMBERS_PER_TYPE = "uniquetempnumberspertype";
    private static final String WEEK_START_DAY = "weekstartday";
    private static final String CAPTURED_ENTRIES_CONTAIN_CLIENTS_AND_MATTERS = "capturedentriescontainclientsandmatters";
    /**
     * Shared default of 24 for both daymax and daymaxwarn.
     */
    public static final int DAY_MAX_HOURS_DEFAULT = 24;
    public static final String DISABLE_MOBILE_ON_BOARDING_DEFAULT = "Y";
    public static final String TIMEKEEPER_CAPTURE_TIME_ACCESS = "timekeeper_capture_time_access";
    public static final int LOCAL_CAPTURE_TIME_ACCESS_DEFAULT = 0;
    public static final String NONEGATIVE = "nonegative";
    private static final String OPERATOR_TEMPLATES = "optemplates";
    private static final String LOCK_UNRELEASE_SCHEDULER = "lockunreleasescheduler";
    private static String MIN_PASSWORD_LENGTH = "minpasswordlength";
    private static String FORCE_DEVICE_ENCRYPTION_ANDROID = "forcedeviceencryptionandroid";
    private static final String ENABLE_SCREEN_SHARE = "enablescreenshareandroid";
    private static final String POLL_SECONDS = "pollseconds";
    private static final int POLL_SECONDS_DEFAULT = 120;
    /**
     * Text a flag must hold to read as true. getBooleanSetting ignores case, but
     * isEnableHighlightShowing and isEnableClientsOnly compare it exactly.
     */
    public static final String TRUE_VALUE = "Y";
    public static final String FALSE_VALUE = "N";

    public static final String NO_COPY_FIELD_HOURS = "hr";
    public static final String NO_COPY_FIELD_INTERVALS = "ss";
    public static final String NO_COPY_FIELD_NARRATIVE = "na";

    // PRO BONO
    public static final String PRO_BONO_CATEGORY_EXIST = "probono_category_exist";

    // Setting by name.
    private static final Map<String, Setting> settingsCache = new ConcurrentHashMap<String, Setting>();

    /**
     * Not instantiable; every member is static.
     */
    private SettingsService(){}

    /**
     * Empties the cache, so the next read of each key goes back to the provider.
     */
    public static void clearCache() {
        settingsCache.clear();
    }

    /**
     * Only keys that are already cached are touched. A cached key is replaced, or removed when the
     * new Setting is marked deleted. An uncached key is ignored and left for getSetting to load
     * from the provider later.
     */
    public static void updateSettingsCache(Setting newSetting) {
        if (settingsCache.containsKey(newSetting.getIdentifier())) {
            if (!newSetting.isDeleted()) {
                settingsCache.put(newSetting.getIdentifier(), newSetting);
            } else {
                settingsCache.remove(newSetting.getIdentifier());
            }
        }
    }

    /**
     * Checks the cache first, then the provider. A null from the provider is not cached, because
     * ConcurrentHashMap rejects null values, so a missing key goes to the provider on every call.
     * settingName must not be null, since the map also rejects null keys. Two threads that miss at
     * the same time may both query the provider; the later put wins.
     */
    public static Setting getSetting(String settingName) {
        Setting s = settingsCache.get(settingName);
        if (s == null) {
            s = TelvofenTimeCoreApp.instance().getSettingsProvider().getSetting(settingName);
            if (s != null) {
                settingsCache.put(settingName, s);
            }
        }

        return s;
    }

    /**
     * Reads from the provider on every call; it neither fills nor reads the cache.
     */
    public static List<Setting> getAllSettings() {
        return TelvofenTimeCoreApp.instance().getSettingsProvider().getAllSettings();
    }

    /**
     * True only when the setting exists and its text is Y in any case, such as "y" or "Y". N, any
     * other text, a null name or a missing setting all give false.
     */
    private static boolean getBooleanSetting(String settingName) {
        Setting setting = getSetting(settingName);
        if (setting != null) {
            return TRUE_VALUE.equalsIgnoreCase(setting.getName());
        } else {
            return false;
        }
    }

    /**
     * Same as getBooleanSetting except when the setting is missing: then it returns defaultValue,
     * which may be null. A present setting whose text is not Y gives false, not the default.
     */
    private static Boolean getBooleanSettingOrDefault(String settingName, Boolean defaultValue) {
        Setting setting = getSetting(settingName);
        if (setting != null) {
            return TRUE_VALUE.equalsIgnoreCase(setting.getName());
        } else {
            return defaultValue;
        }
    }

    /**
     * The default applies when the setting is absent; otherwise ConversionUtils.toString chooses
     * between the stored text and the default.
     */
    private static String getStringSetting(String settingName, String defaultValue) {
        Setting setting = getSetting(settingName);
        return setting != null ? ConversionUtils.toString(setting.getName(), defaultValue) : defaultValue;
    }

    /**
     * Absent settings give the default; present ones are converted from their text by
     * ConversionUtils.toInt, which is also given the default.
     */
    private static int getIntSetting(String settingName, int defaultValue) {
        Setting setting = getSetting(settingName);
        return setting != null ? ConversionUtils.toInt(setting.getName(), defaultValue) : defaultValue;
    }

    /**
     * Polling interval in seconds, 120 when the setting is unset.
     */
    public static int getPollSeconds() {
        return getIntSetting(POLL_SECONDS, POLL_SECONDS_DEFAULT);
    }

    /**
     * When GoodDynamics is enabled this returns false whatever passwordrequired holds.
     */
    public static boolean isPasswordRequired() {
        if (GoodDynamics.isEnabled()) {
            return false;
        }
        return getBooleanSetting(PASSWORD_REQUIRED);
    }

    public static boolean isTimekeeperNarrativeCodes() {
        return getBooleanSetting(TIMEKEEPER_NARRATIVE_CODES);
    }

    public static boolean uniqueTempNumbersPerType() {
        return getBooleanSetting(UNIQUE_TEMP_NUMBERS_PER_TYPE);
    }

    /**
     * Fixed value; no setting is read.
     */
    public static boolean intervalWithoutSeconds() {
        return false;
    }

    public static boolean workOvernightAllowed() {
        return false;
    }

    /**
     * HH:MM takes precedence: if both displayhhmm and tenthsonly are Y, the mode is HH_MM (1).
     * Only tenthsonly gives DECIMAL (2), and neither gives COMPOUND (0).
     */
    public static int getDisplayTimeMode() {
        if (displayTimeInHHMM()) {
            return TimeDisplayModes.HH_MM_TIME_DISPLAY_MODE;
        } else if (displayTenthOnly()) {
            return TimeDisplayModes.DECIMAL_TIME_DISPLAY_MODE;
        }
        return TimeDisplayModes.COMPOUND_TIME_DISPLAY_MODE;
    }

    public static boolean isNoNarrExpcode() {
        return getBooleanSettingOrDefault(NO_NARR_EXPCODE, false);
    }

    /**
     * An absent setting means no limit, Integer.MAX_VALUE, so EntryFutureLimitProvider then always
     * picks entryFutureLimit for billable entries.
     */
    public static int createBillableFutureLimit() {
        return getIntSetting(CREATE_BILLABLE_FUTURE_LIMIT, Integer.MAX_VALUE);
    }

    public static boolean isNoUsageCollection() {
        return getBooleanSettingOrDefault(NO_USAGE_COLLECTION, false);
    }

    public static boolean displayTimeInHHMM() {
        return getBooleanSetting(DISPLAY_HHMM);
    }

    public static boolean displayTenthOnly() {
        return getBooleanSetting(DISPLAY_TENTH_ONLY);
    }

    public static boolean probonoCategoryExist() {
        return getBooleanSetting(PRO_BONO_CATEGORY_EXIST);
    }

    /**
     * Example: a stored 1 becomes Calendar.MONDAY (2), 6 becomes SATURDAY (7) and 7 becomes SUNDAY
     * (1). A missing setting, a number outside 1..7 or text that does not parse, such as " 3",
     * falls back to the first day of the week of the default-locale Calendar.
     */
    public static int getStartDayOfWeek() {
        Setting setting = getSetting(WEEK_START_DAY);
        if (setting != null && setting.getName() != null) {
            try {
                int startDayOfWeek = Integer.valueOf(setting.getName());
                if (startDayOfWeek < 1 || startDayOfWeek > 7) {
                    return Calendar.getInstance().getFirstDayOfWeek();
                }
                // Converts 1 (Monday) .. 7 (Sunday) to Calendar day constants.
                return startDayOfWeek < 7 ? startDayOfWeek+1 : 1;
            } catch (NumberFormatException ex) {
                // Logs the failure and falls through to the locale default below.
                LOG.error("Unable to parse week start day setting. Value=[" + setting.getName() + "]: " + ex.getMessage());
            }
        }
        return Calendar.getInstance().getFirstDayOfWeek();
    }

    /**
     * Returns a long but reads an int setting; defaults to 24, as getDayMaxHours does.
     */
    public static long getDayMaxHoursWarning() {
        return getIntSetting(DAY_MAX_HOURS_WARNING, DAY_MAX_HOURS_DEFAULT);
    }

    public static int getDayMaxHours() {
        return getIntSetting(DAY_MAX_HOURS, DAY_MAX_HOURS_DEFAULT);
    }

    /**
     * Absent means unlimited, Integer.MAX_VALUE.
     */
    public static int getEntryFutureLimit() {
        return getIntSetting(ENTRY_FUTURE_LIMIT, Integer.MAX_VALUE);
    }

    /**
     * Example: number 3 reads the key maxlengthu3; the result is 0 when that key is absent.
     */
    public static int getMaxLengthU(int number) {
        return getIntSetting(MAXLENGTHU + number, 0);
    }

    /**
     * 0 when the setting is absent.
     */
    public static int getMaxLengthCo() {
        return getIntSetting(MAXLENGTHCO, 0);
    }

    /**
     * Absent means unlimited, Integer.MAX_VALUE.
     */
    public static int getEntryPastLimit() {
        return getIntSetting(ENTRY_PAST_LIMIT, Integer.MAX_VALUE);
    }

    public static boolean isEBillingHubEnabled() {
        return getBooleanSetting(ENABLE_EBH);
    }

    public static int getMaxPasswordAttempts() {
        return getIntSetting(MAX_PASSWORD_ATTEMPTS,MAX_PASSWORD_ATTEMPTS_DEFAULT);
    }

    public static boolean deleteReleasedEntriesForbidden() {
        return getBooleanSetting(DELETE_RELEASED_ENTRIES_FORBIDDEN);
    }

    public static boolean deleteConvertedEntriesForbidden() {
        return getBooleanSetting(DELETE_CONVERTED_ENTRIES_FORBIDDEN);
    }

    public static boolean isUnreleaseDisabled() {
        return getBooleanSetting(IS_UNRELEASE_DISABLED);
    }

    public static boolean tempValidationsDisabled() {
        return getBooleanSetting(NO_TEMP_VALIDATIONS);
    }

    public static boolean hideTransferMenu() {
        return getBooleanSetting(HIDE_TRANSFER_MENU);
    }

    public static boolean isForceUppercaseNarrative() {
        return getBooleanSetting(FORCE_UPPERCASE_NARRATIVE);
    }

    /**
     * Splits on single spaces, so "client matter" gives two fields. Adjacent spaces give empty
     * entries, while trailing empty entries are dropped by String.split. A missing, null or empty
     * value gives an empty array.
     */
    public static String[] getMergableFields() {
        Setting setting = getSetting(DUP_CHECK_FIELDS);
        if (setting != null && !TextUtils.isEmpty(setting.getName())) {
            return setting.getName().split(" ");
        } else {
            return new String[0];
        }
    }

    public static boolean allowReturns() {
        return getBooleanSetting(ALLOW_RETURNS);
    }

    /**
     * Returns a new HashSet when the value is set, but the immutable Collections.emptySet
     * otherwise, so callers must not add to the result.
     */
    public static Set<String> getNoCopyFields() {
        Setting setting = getSetting(NO_COPY_FIELDS);
        if (setting != null && !TextUtils.isEmpty(setting.getName())) {
            return new HashSet<String>(Arrays.asList(setting.getName().split(" ")));
        } else {
            return Collections.emptySet();
        }
    }

    public static boolean isWarnOnNote() {
        return getBooleanSetting(WARN_ON_NOTE);
    }

    public static boolean isWarnOnNotePopup() {
        return getBooleanSetting(WARN_ON_NOTE_POPUP);
    }

    public static boolean showWalledEntries() {
        return getBooleanSetting(SHOW_WALLED_ENTRIES);
    }

    public static boolean capitalizeFirstLetter() {
        return getBooleanSetting(CAPITALIZE_FIRST_LETTER);
    }

    /**
     * Has three outcomes: null when disablemru is Y, an immutable empty set when mrufields is
     * missing or empty, and otherwise a new HashSet of its space-separated entries. Callers must
     * tell null apart from empty.
     */
    public static Set<String> getMruFields() {
        if (getBooleanSetting(DISABLE_MRU)) {
            return null;
        } else {
            Setting setting = getSetting(MRU_FIELDS);
            return setting != null && !TextUtils.isEmpty(setting.getName())
                    ? new HashSet<String>(Arrays.asList(setting.getName().split(" "))) : Collections.<String>emptySet();
        }
    }

    public static boolean enableSoftClients() {
        return getBooleanSetting(ENABLE_SOFT_CLIENTS);
    }

    /**
     * Any value above 0 grants access; the default of 0 means no access.
     */
    public static boolean timekeeperCaptureTimeAccess() {
        return getIntSetting(TIMEKEEPER_CAPTURE_TIME_ACCESS, LOCAL_CAPTURE_TIME_ACCESS_DEFAULT) > 0;
    }

    public static boolean enableTimeCaptureEntries() {
        return getBooleanSetting(ENABLE_TIME_CAPTURE_ENTRIES);
    }

    public static boolean showCapture() {
        return getBooleanSetting(ENABLE_TIME_CAPTURE);
    }

    public static boolean showCaptureForTimekeeper() {
        return showCapture() && timekeeperCaptureTimeAccess();
    }

    public static boolean enableTimeCapture(boolean showCapturedTime) {
        return showCaptureForTimekeeper() && showCapturedTime;
    }

    /**
     * Each layer adds one condition with AND. The entry form needs enabletimecaptureinentries and
     * enabletimecapture to be Y, timekeeper access above 0, and the caller's showCapturedTime to
     * be true.
     */
    public static boolean enableTimeCaptureOnEntryForm(boolean showCapturedTime) {
        return enableTimeCaptureEntries() && enableTimeCapture(showCapturedTime);
    }

    public static int getMobileTimeCaptureDays() {
        return getIntSetting(MOBILE_TIME_CAPTURE_DAYS, MOBILE_TIME_CAPTURE_DAYS_DEFAULT);
    }

    /**
     * 45 days when the setting is unset.
     */
    public static int getMobileTimEntryDays() {
        return getIntSetting(MOBILE_TIME_ENTRY_DAYS, MOBILE_TIME_ENTRY_DAYS_DEFAULT);
    }

    public static boolean forceOnEmptyOnly() {
        return getBooleanSetting(FORCE_ON_EMPTY_ONLY);
    }

    public static boolean isReleaseUnreleaseAvailableForEntry() {
        return true;
    }

    /**
     * Uses exact, case-sensitive equals, unlike getBooleanSetting: only "Y" turns highlights off,
     * while "y" or an absent setting leaves them on.
     */
    public static boolean isEnableHighlightShowing() {
        return !getStringSetting(DISABLE_MOBILE_ON_BOARDING, FALSE_VALUE).equals(TRUE_VALUE);
    }

    /**
     * Exact comparison: only "Y" enables this, and "y" does not.
     */
    public static boolean isEnableClientsOnly() {
        return getStringSetting(ENABLE_CLIENTS_ONLY, FALSE_VALUE).equals(TRUE_VALUE);
    }

    public static String getCommentField() {
        return getStringSetting(COMMENT_FIELD, "");
    }

    /**
     * Tri-state: null when showcomment is absent, so callers can tell unset apart from N.
     */
    public static Boolean isShowComment() {
        return getBooleanSettingOrDefault(SHOW_COMMENT, null);
    }

    public static boolean isAllowUnrestrictedBillableOverrides() {
        return getBooleanSetting(ALLOW_UNRESTRICTED_BILLABLE_OVERRIDES);
    }

    /**
     * Empty string when the setting is absent.
     */
    public static String validationIdRegex() {
        return getStringSetting(VALIDATION_ID_REGEX, "");
    }

    /**
     * Inverted flag: nonegative set to Y forbids negative entries, and an absent setting allows
     * them.
     */
    public static boolean isNegativeEntriesAllowed() {
        return !getBooleanSetting(NONEGATIVE);
    }

    /**
     * Defaults to true when absent, unlike most flags here; a present value other than Y gives
     * false.
     */
    public static boolean capturedEntriesContainClientsAndMatters() {
        return getBooleanSettingOrDefault(CAPTURED_ENTRIES_CONTAIN_CLIENTS_AND_MATTERS, true);
    }

    public static boolean isOperatorTemplatesEnabled() {
        return getBooleanSetting(OPERATOR_TEMPLATES);
    }

    /**
     * Defaults to 1 when the setting is absent.
     */
    public static int minPasswordLength() {
        return getIntSetting(MIN_PASSWORD_LENGTH, 1);
    }

    public static boolean isForceDeviceEncryption() {
        return getBooleanSetting(FORCE_DEVICE_ENCRYPTION_ANDROID);
    }

    public static boolean isVoiceRecognitionDisabled() {
        return getBooleanSetting(DISABLE_VOICE_RECOGNITION);
    }

    public static boolean isScreenShareEnabled() {
        return getBooleanSetting(ENABLE_SCREEN_SHARE);
    }

    /**
     * Values returned by getDisplayTimeMode. The class is private, so code outside SettingsService
     * must compare against the raw ints 0, 1 and 2.
     */
    private static class TimeDisplayModes {
        public static final int COMPOUND_TIME_DISPLAY_MODE = 0;
        public static final int HH_MM_TIME_DISPLAY_MODE = 1;
        public static final int DECIMAL_TIME_DISPLAY_MODE = 2;
    }
}
