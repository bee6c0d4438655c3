package com.renratro.android.app.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.dao.SimContactDao;
import com.renratro.android.enums.AutoSyncDayOfMonth;
import com.renratro.android.enums.AutoSyncDayOfWeek;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.enums.AutoSyncTimeOfDay;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Typed access to the application's single preferences file. Instances hold no values of their
 * own: every getter reads the file and every setter commits at once, so any number of instances
 * stay in step and registered listeners hear about each write.
 * <p>
 * Server properties are written into the same file as Strings (see get/set and edit()), so the
 * typed keys below must never use a server property name.
 */
public class AppPrefs implements SharedPreferences {

    private static final String PREFS_NAME = "com.renratro.android.prefs";

    /**
     * Keys the listeners in BaseApplication and BaseMainMenuActivity compare against.
     */
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_PERSISTENT_SERVER_URL = "persistent_server_url";
    private static final String KEY_ACCOUNT_IDENTIFIER = "account_identifier";
    private static final String KEY_ENDPOINT_IDENTIFIER = "endpoint_identifier";
    private static final String KEY_DEVICE_IDENTIFIER = "device_identifier";
    private static final String KEY_PHONE_NUMBER = "phonenumber";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SESSION_ID = "security_sessionid";
    private static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    private static final String KEY_NEXT_SYNC_TIME = "next_sync_time";
    private static final String KEY_LAST_LOCATION_TIME = "gps_last_backup_time";
    private static final String KEY_NEXT_LOCATION_TIME = "gps_next_backup_time";

    private static final String KEY_DEVICE_IMEI = "device_imei";
    private static final String KEY_FEATURES = "features";
    private static final String KEY_HANDSHAKE_TOKEN = "handshake_token";
    private static final String KEY_C2DM_HANDSHAKE_TOKEN = "c2dm_handshake_token";
    private static final String KEY_C2DM_MESSAGE_KEY = "c2dm_message_key";
    private static final String KEY_SMS_SENDER = "sms_sender";
    private static final String KEY_LAST_SAVED_VERSION = "last_saved_version";
    private static final String KEY_STUB_APPLICATION = AppConstants.STUB_APPLICATION;
    private static final String KEY_ALLOW_SILENT_PROVISION = "allow_silent_provision";
    private static final String KEY_UPGRADE_URL = "upgrade_url";
    private static final String KEY_LATEST_VERSION = "latest_app_version";
    private static final String KEY_SECURITY_SERVER_URL = "security_server_url";
    private static final String KEY_SAFE_BROWSER_URL = "safe_browser_url";
    private static final String KEY_SAFE_BROWSER_SETTING = "safe_browser_setting";
    private static final String KEY_APPASSIST_REQUERY_INTERVAL = "app_assist_server_requery_time_interval";
    private static final String KEY_SECURITY_SCAN_FREQUENCY = "security_scan_frequency";
    private static final String KEY_SECURITY_SCAN_TIME_OF_DAY = "security_scan_time_of_day";
    private static final String KEY_SECURITY_PUSH_FREQUENCY = "security_push_frequency";
    private static final String KEY_SECURITY_IMMEDIATE_EVENTS = "security_immediate_event_list";
    private static final String KEY_SECURITY_SCHEDULED_EVENTS = "security_scheduled_event_list";
    private static final String KEY_SECURITY_AUTO_UPDATE = "security_auto_update";
    private static final String KEY_SECURITY_SCAN_IF_MEDIA_CHANGED = "security_scan_if_media_changed";
    private static final String KEY_SECURITY_CLOUD_AV = "security_cloud_av";
    private static final String KEY_SECURITY_TRAY_ICON = "security_tray_icon";
    private static final String KEY_SECURITY_NOTIFY_DELETE = "security_notify_delete";
    private static final String KEY_SECURITY_NOTIFY_DOWNLOAD = "security_notify_download";
    private static final String KEY_SECURITY_SCAN_REALTIME = "security_scan_realtime";
    private static final String KEY_AIRPLANE_LOCK = "airplane_lock";

    private static final String KEY_SETUP_COMPLETE = "setup_complete";
    private static final String KEY_LOGIN_COMPLETE = "login_complete";
    private static final String KEY_BACKUP_COMPLETE = "backup_complete";
    private static final String KEY_INITIAL_SETUP_SYNC = "initial_setup_sync";
    private static final String KEY_SUB_LEVEL = "sub_level";
    private static final String KEY_SYNC_CONTENT = "sync_content";
    private static final String KEY_APP_STATE = "app_state";
    private static final String KEY_LAST_RECOVERY_EVENT = "last_recovery_event";
    private static final String KEY_DEVICE_ADMIN_ENABLED = "device_admin_enabled";
    private static final String KEY_APP_CATALOGING_STARTED = "app_cataloging_started";
    private static final String KEY_APP_CATALOGING_COMPLETE = "app_cataloging_complete";
    private static final String KEY_THREAT_SIG_FILE_UPDATE = "last_threat_sig_file_update_number";
    private static final String KEY_CLOUD_CONTACTS_INSTRUCTION_URL = "cloud_contacts_instruction_url";
    private static final String KEY_CLOUD_CONTACTS_RESTORE_INSTRUCTION = "cloud_contacts_restore_instruction";

    private static final String KEY_LOCK_SLEEP = "lock_sleep";
    private static final String KEY_LOCK_ALARM_DELAY = "lock_alarm_delay";
    private static final String KEY_ACCOUNT_LOCK_FEATURE = "account_lock_feature";
    private static final String KEY_MAX_UNLOCK_ATTEMPT = "max_unlock_attempt";
    private static final String KEY_UNLOCK_ATTEMPTS_LEFT = "password_unlock_attempts";
    private static final String KEY_CALL_CARE = "call_care";

    private static final String KEY_LOCATION_ENABLE = AppConstants.LOCATION_ENABLE;
    private static final String KEY_GPS_USER_BACKUP_TIME = "gps_user_backup_time";
    private static final String KEY_GPS_USER_BATTERY_LEVEL = "gps_user_battery_level";
    private static final String KEY_GPS_BACKOFF_ALG = "gps_backoff_alg";
    private static final String KEY_GPS_BACKOFF = "gps_backoff";
    private static final String KEY_GPS_BACKOFF_INCREMENT = "gps_backoff_increment";
    private static final String KEY_GPS_MAX_BACKOFF_TIME = "gps_max_backoff_time";
    private static final String KEY_GPS_NBI_KEY = "gps_nbi_key";
    private static final String KEY_GPS_IGNORE_NBI = "gps_ignore_nbi";

    private static final String KEY_AUTOSYNC_FREQUENCY = "autosync_frequency";
    private static final String KEY_AUTOSYNC_DAY_OF_MONTH = "autosync_day_of_month";
    private static final String KEY_AUTOSYNC_DAY_OF_WEEK = "autosync_day_of_week";
    private static final String KEY_AUTOSYNC_TIME_OF_DAY = "autosync_time_of_day";
    private static final String KEY_LAST_BACKOFF = "last_backoff";
    private static final String KEY_CONTENT_ENABLE = "content_enable";
    private static final String KEY_CONTENT_VISIBLE = "content_visible";
    private static final String KEY_CONTACT_ENABLE = "contact_enable";
    private static final String KEY_CONTACT_VISIBLE = "contact_visible";
    private static final String KEY_EXCLUDE_ACCOUNT_TYPE = "exclude_account_type";
    private static final String KEY_EXCLUDE_SIM_ACCOUNT_NAME = "exclude_sim_account_name";
    private static final String KEY_EXCLUDE_SIM_ACCOUNT_TYPE = "exclude_sim_account_type";
    private static final String KEY_VALID_ACCOUNT_TYPES = "valid_account_types";
    private static final String KEY_CONNECTED_BLUR_ACCOUNT_TYPE = "connected_blur_account_type";
    private static final String KEY_UNCONNECTED_BLUR_ACCOUNT_TYPE = "unconnected_blur_account_type";
    private static final String KEY_GMAIL_ACCOUNT_TYPE = "gmail_account_type";
    private static final String KEY_IGNORE_CONTACT_PHOTO = "ignore_contact_photo";
    private static final String KEY_USE_PERSISTENT_CONTENT = "use_persistent_content";
    private static final String KEY_SYNC_SAVE_BATCH = "sync_save_batch";
    private static final String KEY_ENABLE_GLOBAL_SYNC_SETTINGS = "enable_global_sync_settings";

    private static final String KEY_NUM_CONTACTS_SAVED = "num_contacts_saved";
    private static final String KEY_NUM_CONTACTS_CREATED_IN_MOBILE = "num_contacts_created_in_mobile";
    private static final String KEY_NUM_CONTACTS_UPDATED_IN_MOBILE = "num_contacts_updated_in_mobile";
    private static final String KEY_NUM_CONTACTS_DELETED_IN_MOBILE = "num_contacts_deleted_in_mobile";
    private static final String KEY_NUM_CONTACTS_CREATED_IN_SERVER = "num_contacts_created_in_server";
    private static final String KEY_NUM_CONTACTS_UPDATED_IN_SERVER = "num_contacts_updated_in_server";
    private static final String KEY_NUM_CONTACTS_DELETED_IN_SERVER = "num_contacts_deleted_in_server";
    private static final String KEY_NUM_AUDIOS_SAVED = "num_audios_saved";
    private static final String KEY_NUM_AUDIOS_CREATED_IN_MOBILE = "num_audios_created_in_mobile";
    private static final String KEY_NUM_AUDIOS_DELETED_IN_MOBILE = "num_audios_deleted_in_mobile";
    private static final String KEY_NUM_AUDIOS_CREATED_IN_SERVER = "num_audios_created_in_server";
    private static final String KEY_NUM_AUDIOS_DELETED_IN_SERVER = "num_audios_deleted_in_server";
    private static final String KEY_NUM_IMAGES_SAVED = "num_images_saved";
    private static final String KEY_NUM_IMAGES_CREATED_IN_MOBILE = "num_images_created_in_mobile";
    private static final String KEY_NUM_IMAGES_DELETED_IN_MOBILE = "num_images_deleted_in_mobile";
    private static final String KEY_NUM_IMAGES_CREATED_IN_SERVER = "num_images_created_in_server";
    private static final String KEY_NUM_IMAGES_DELETED_IN_SERVER = "num_images_deleted_in_server";
    private static final String KEY_NUM_VIDEOS_SAVED = "num_videos_saved";
    private static final String KEY_NUM_VIDEOS_CREATED_IN_MOBILE = "num_videos_created_in_mobile";
    private static final String KEY_NUM_VIDEOS_DELETED_IN_MOBILE = "num_videos_deleted_in_mobile";
    private static final String KEY_NUM_VIDEOS_CREATED_IN_SERVER = "num_videos_created_in_server";
    private static final String KEY_NUM_VIDEOS_DELETED_IN_SERVER = "num_videos_deleted_in_server";

    /**
     * Defaults for values the code needs positive or non-empty.
     */
    private static final String DEFAULT_C2DM_MESSAGE_KEY = "message";
    private static final String DEFAULT_GMAIL_ACCOUNT_TYPE = "com.google";
    private static final long DEFAULT_LOCK_SLEEP = 1000L;
    private static final long DEFAULT_LOCK_ALARM_DELAY = 60000L;
    private static final int DEFAULT_MAX_UNLOCK_ATTEMPT = 5;
    private static final int DEFAULT_SYNC_SAVE_BATCH = 50;

    /**
     * Guards the read-modify-write of the app state bits across all instances.
     */
    private static final Object s_stateLock = new Object();

    /**
     * Listeners hear of each write through AppPrefs on the writing thread, before the setter
     * returns, so a value a background task writes (the server URL, the PIN) has reached them
     * before that task goes on to use it. Writes through edit() notify them when committed.
     */
    private static final List<OnSharedPreferenceChangeListener> s_listeners = new CopyOnWriteArrayList<OnSharedPreferenceChangeListener>();

    private final SharedPreferences mPrefs;

    public AppPrefs(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a copy of every entry, server properties included.
     */
    public Map<String, ?> getAll() {
        return new HashMap<String, Object>(mPrefs.getAll());
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValues) {
        return mPrefs.getStringSet(key, defValues);
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return mPrefs.getFloat(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    /**
     * Its commit or apply tells the listeners registered here of each key put or removed.
     */
    public Editor edit() {
        return new AppPrefsEditor(mPrefs.edit());
    }

    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        s_listeners.remove(listener);
        s_listeners.add(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        s_listeners.remove(listener);
    }

    /**
     * Raw String read, used for the server property keys.
     */
    public String get(String key, String defValue) {
        return getString(key, defValue);
    }

    /**
     * Raw String write, used for the server property keys. A null value removes the key.
     */
    public void set(String key, String value) {
        putString(key, value);
    }

    /**
     * Removes every entry in the file, server properties included.
     */
    public void clearAll() {
        mPrefs.edit().clear().commit();
    }

    public String getAccountIdentifier() {
        return getString(KEY_ACCOUNT_IDENTIFIER, null);
    }

    public void setAccountIdentifier(String accountIdentifier) {
        putString(KEY_ACCOUNT_IDENTIFIER, accountIdentifier);
    }

    public String getEndpointIdentifier() {
        return getString(KEY_ENDPOINT_IDENTIFIER, null);
    }

    public void setEndpointIdentifier(String endpointIdentifier) {
        putString(KEY_ENDPOINT_IDENTIFIER, endpointIdentifier);
    }

    public String getDeviceIdentifier() {
        return getString(KEY_DEVICE_IDENTIFIER, null);
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        putString(KEY_DEVICE_IDENTIFIER, deviceIdentifier);
    }

    public void setDeviceIMEI(String deviceIMEI) {
        putString(KEY_DEVICE_IMEI, deviceIMEI);
    }

    /**
     * Null means the number is not known.
     */
    public String getPhoneNumber() {
        return getString(KEY_PHONE_NUMBER, null);
    }

    public void setPhoneNumber(String phoneNumber) {
        putString(KEY_PHONE_NUMBER, phoneNumber);
    }

    public String getEmail() {
        return getString(KEY_EMAIL, null);
    }

    public void setEmail(String email) {
        putString(KEY_EMAIL, email);
    }

    /**
     * The plain PIN; null clears it.
     */
    public String getPassword() {
        return getString(KEY_PASSWORD, null);
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    public String getSessionId() {
        return getString(KEY_SESSION_ID, null);
    }

    public void setSessionId(String sessionId) {
        putString(KEY_SESSION_ID, sessionId);
    }

    public String getServerUrl() {
        return getString(KEY_SERVER_URL, null);
    }

    public void setServerUrl(String serverUrl) {
        putString(KEY_SERVER_URL, serverUrl);
    }

    public String getPersistentUrl() {
        return getString(KEY_PERSISTENT_SERVER_URL, null);
    }

    /**
     * -1 when no features value has been stored.
     */
    public int getFeatures() {
        return getInt(KEY_FEATURES, -1);
    }

    public void setFeatures(int features) {
        putInt(KEY_FEATURES, features);
    }

    /**
     * Null, never "", when unset, so an SMS with an empty token part does not match.
     */
    public String getHandshakeToken() {
        return getString(KEY_HANDSHAKE_TOKEN, null);
    }

    public void setHandshakeToken(String handshakeToken) {
        putString(KEY_HANDSHAKE_TOKEN, handshakeToken);
    }

    public String getC2DMHandshakeToken() {
        return getString(KEY_C2DM_HANDSHAKE_TOKEN, null);
    }

    public void setC2DMHandshakeToken(String handshakeToken) {
        putString(KEY_C2DM_HANDSHAKE_TOKEN, handshakeToken);
    }

    /**
     * Name of the C2DM extra that carries the command.
     */
    public String getC2DMMessageKey() {
        return getString(KEY_C2DM_MESSAGE_KEY, DEFAULT_C2DM_MESSAGE_KEY);
    }

    public String getSmsSender() {
        return getString(KEY_SMS_SENDER, null);
    }

    public void setSmsSender(String smsSender) {
        putString(KEY_SMS_SENDER, smsSender);
    }

    /**
     * Never null: "" until a version is saved.
     */
    public String getLastSavedVersion() {
        return getString(KEY_LAST_SAVED_VERSION, "");
    }

    public void setLastSavedVersion(String version) {
        putString(KEY_LAST_SAVED_VERSION, version);
    }

    public boolean isStubApplication() {
        return getBoolean(KEY_STUB_APPLICATION, false);
    }

    public void setStubApplication(boolean stubApplication) {
        putBoolean(KEY_STUB_APPLICATION, stubApplication);
    }

    public boolean getAllowSilentProvision() {
        return getBoolean(KEY_ALLOW_SILENT_PROVISION, false);
    }

    public String getUpgradeURL(String defaultUrl) {
        return getString(KEY_UPGRADE_URL, defaultUrl);
    }

    /**
     * True when a latest version is stored and differs from the given one.
     */
    public boolean isApplicationUpgradeAvailable(String currentVersion) {
        String latest = getString(KEY_LATEST_VERSION, null);
        return latest != null && latest.length() > 0 && !latest.equals(currentVersion);
    }

    public void setSecurityServerUrl(String url) {
        putString(KEY_SECURITY_SERVER_URL, url);
    }

    public void setSafeBrowserUrl(String url) {
        putString(KEY_SAFE_BROWSER_URL, url);
    }

    public void setSafeBrowserSetting(boolean enabled) {
        putBoolean(KEY_SAFE_BROWSER_SETTING, enabled);
    }

    public void setAppAssistServerRequeryTimeInterval(String interval) {
        putString(KEY_APPASSIST_REQUERY_INTERVAL, interval);
    }

    public void setSecurityScanFrequency(AutoSyncFrequency frequency) {
        putEnum(KEY_SECURITY_SCAN_FREQUENCY, frequency);
    }

    public void setSecurityScanTimeOfDay(AutoSyncTimeOfDay timeOfDay) {
        putEnum(KEY_SECURITY_SCAN_TIME_OF_DAY, timeOfDay);
    }

    public void setSecurityPushFrequency(AutoSyncFrequency frequency) {
        putEnum(KEY_SECURITY_PUSH_FREQUENCY, frequency);
    }

    public void setSecurityImmediateEventList(String events) {
        putString(KEY_SECURITY_IMMEDIATE_EVENTS, events);
    }

    public void setSecurityScheduledEventList(String events) {
        putString(KEY_SECURITY_SCHEDULED_EVENTS, events);
    }

    public void setSecurityAutoUpdate(boolean enabled) {
        putBoolean(KEY_SECURITY_AUTO_UPDATE, enabled);
    }

    public void setSecurityScanIfMediaChanged(boolean enabled) {
        putBoolean(KEY_SECURITY_SCAN_IF_MEDIA_CHANGED, enabled);
    }

    public void setSecurityCloudAV(boolean enabled) {
        putBoolean(KEY_SECURITY_CLOUD_AV, enabled);
    }

    public void setSecurityTrayIcon(boolean enabled) {
        putBoolean(KEY_SECURITY_TRAY_ICON, enabled);
    }

    public void setSecurityNotifyDelete(boolean enabled) {
        putBoolean(KEY_SECURITY_NOTIFY_DELETE, enabled);
    }

    public void setSecurityNotifyDownload(boolean enabled) {
        putBoolean(KEY_SECURITY_NOTIFY_DOWNLOAD, enabled);
    }

    public void setSecurityScanRealtime(boolean enabled) {
        putBoolean(KEY_SECURITY_SCAN_REALTIME, enabled);
    }

    public void setAirplaneLock(boolean enabled) {
        putBoolean(KEY_AIRPLANE_LOCK, enabled);
    }

    public boolean getSetupComplete() {
        return getBoolean(KEY_SETUP_COMPLETE, false);
    }

    public void setSetupComplete(boolean setupComplete) {
        putBoolean(KEY_SETUP_COMPLETE, setupComplete);
    }

    public boolean getLoginComplete() {
        return getBoolean(KEY_LOGIN_COMPLETE, false);
    }

    public void setLoginComplete(boolean loginComplete) {
        putBoolean(KEY_LOGIN_COMPLETE, loginComplete);
    }

    public boolean getBackupComplete() {
        return getBoolean(KEY_BACKUP_COMPLETE, false);
    }

    public void setBackupComplete(boolean backupComplete) {
        putBoolean(KEY_BACKUP_COMPLETE, backupComplete);
    }

    public boolean getInitialSetupSync() {
        return getBoolean(KEY_INITIAL_SETUP_SYNC, false);
    }

    public void setInitialSetupSync(boolean initialSetupSync) {
        putBoolean(KEY_INITIAL_SETUP_SYNC, initialSetupSync);
    }

    /**
     * Subscription bit mask, 0 when unset.
     */
    public long getSubLevel() {
        return getLong(KEY_SUB_LEVEL, 0L);
    }

    /**
     * A null level removes the stored mask.
     */
    public void setSubLevel(Long subLevel) {
        if (subLevel == null) {
            mPrefs.edit().remove(KEY_SUB_LEVEL).commit();
        } else {
            putLong(KEY_SUB_LEVEL, subLevel.longValue());
        }
    }

    /**
     * Content bits: 1 contacts, 2 audios, 4 images, 8 videos.
     */
    public int getSyncContent() {
        return getInt(KEY_SYNC_CONTENT, 0);
    }

    public void setSyncContent(int syncContent) {
        putInt(KEY_SYNC_CONTENT, syncContent);
    }

    /**
     * State bits (AppConstants.STATE_*), 0 when none is set.
     */
    public int getAppState() {
        return getInt(KEY_APP_STATE, AppConstants.STATE_NORMAL);
    }

    public void addAppState(int state) {
        synchronized (s_stateLock) {
            putInt(KEY_APP_STATE, getAppState() | state);
        }
    }

    public void removeAppState(int state) {
        synchronized (s_stateLock) {
            putInt(KEY_APP_STATE, getAppState() & ~state);
        }
    }

    public String getLastRecoveryEvent() {
        return getString(KEY_LAST_RECOVERY_EVENT, null);
    }

    public void setLastRecoveryEvent(String event) {
        putString(KEY_LAST_RECOVERY_EVENT, event);
    }

    public boolean getDeviceAdminEnabled() {
        return getBoolean(KEY_DEVICE_ADMIN_ENABLED, false);
    }

    public void setDeviceAdminEnabled(boolean enabled) {
        putBoolean(KEY_DEVICE_ADMIN_ENABLED, enabled);
    }

    public boolean getAppCatalogingStarted() {
        return getBoolean(KEY_APP_CATALOGING_STARTED, false);
    }

    public boolean getAppCatalogingComplete() {
        return getBoolean(KEY_APP_CATALOGING_COMPLETE, false);
    }

    public int getLastThreatSigFileUpdateNumber() {
        return getInt(KEY_THREAT_SIG_FILE_UPDATE, 0);
    }

    public String getCloudContactsInstructionUrl() {
        return getString(KEY_CLOUD_CONTACTS_INSTRUCTION_URL, null);
    }

    public boolean showCloudContactsRestoreInstruction() {
        return getBoolean(KEY_CLOUD_CONTACTS_RESTORE_INSTRUCTION, false);
    }

    public void setCloudContactsRestoreInstruction(boolean show) {
        putBoolean(KEY_CLOUD_CONTACTS_RESTORE_INSTRUCTION, show);
    }

    /**
     * Poll sleep of the lock thread in ms, always > 0.
     */
    public long getLockSleep() {
        return positive(getLong(KEY_LOCK_SLEEP, DEFAULT_LOCK_SLEEP), DEFAULT_LOCK_SLEEP);
    }

    /**
     * Repeat interval of the lock restart alarm in ms, always > 0.
     */
    public long getLockAlarmDelay() {
        return positive(getLong(KEY_LOCK_ALARM_DELAY, DEFAULT_LOCK_ALARM_DELAY), DEFAULT_LOCK_ALARM_DELAY);
    }

    /**
     * Longest time the alarm sounds, in ms (AppConstants.MAX_ALARM_TIMEOUT is in seconds).
     */
    public long getMaxAlarmTimeout() {
        return Long.parseLong(AppConstants.MAX_ALARM_TIMEOUT) * 1000L;
    }

    public boolean getAccountLockFeature() {
        return getBoolean(KEY_ACCOUNT_LOCK_FEATURE, false);
    }

    public int getMaxUnlockAttempt() {
        return getInt(KEY_MAX_UNLOCK_ATTEMPT, DEFAULT_MAX_UNLOCK_ATTEMPT);
    }

    /**
     * Unlock attempts left; counts down from getMaxUnlockAttempt().
     */
    public int getNoOfpasswordUnlockAttempt() {
        return getInt(KEY_UNLOCK_ATTEMPTS_LEFT, getMaxUnlockAttempt());
    }

    public void setNoOfpasswordUnlockAttempt(int attempts) {
        putInt(KEY_UNLOCK_ATTEMPTS_LEFT, attempts);
    }

    public String getCallCare() {
        return getString(KEY_CALL_CARE, null);
    }

    public boolean getLocationEnable() {
        return getBoolean(KEY_LOCATION_ENABLE, Boolean.parseBoolean(AppConstants.GPS_DEFAULT_ENABLE));
    }

    public void setLocationEnable(boolean enable) {
        putBoolean(KEY_LOCATION_ENABLE, enable);
    }

    /**
     * Interval in minutes chosen by the user or the server, -1 when unset.
     */
    public int getGPSUserBackupTime() {
        return getInt(KEY_GPS_USER_BACKUP_TIME, -1);
    }

    public void setGPSUserBackupTime(int minutes) {
        putInt(KEY_GPS_USER_BACKUP_TIME, minutes);
    }

    /**
     * Effective interval in minutes: the user value if > 0, else the default.
     */
    public int getGPSBackupTime() {
        int minutes = getGPSUserBackupTime();
        return minutes > 0 ? minutes : Integer.parseInt(AppConstants.GPS_DEFAULT_BACKUP_INTERVAL);
    }

    /**
     * Battery threshold in percent, -1 (no limit) when unset.
     */
    public int getGPSBatteryLevel() {
        return getInt(KEY_GPS_USER_BATTERY_LEVEL, -1);
    }

    public void setGPSUserBatteryLevel(int level) {
        putInt(KEY_GPS_USER_BATTERY_LEVEL, level);
    }

    /**
     * Location sync interval in ms.
     */
    public int getGPSDefaultSyncTime() {
        return Integer.parseInt(AppConstants.GPS_DEFAULT_SYNC_TIME_INTERVAL);
    }

    public int getGPSBackoffAlg() {
        return getInt(KEY_GPS_BACKOFF_ALG, AppConstants.GPS_ALG_NONE);
    }

    public void setGPSBackoffAlg(int alg) {
        putInt(KEY_GPS_BACKOFF_ALG, alg);
    }

    public int getGpsBackOff() {
        return getInt(KEY_GPS_BACKOFF, AppConstants.GPS_BACKOFF_ALL);
    }

    public void setGpsBackOff(int backoff) {
        putInt(KEY_GPS_BACKOFF, backoff);
    }

    public int getGPSBackoffIncrement() {
        return getInt(KEY_GPS_BACKOFF_INCREMENT, Integer.parseInt(AppConstants.GPS_DEFAULT_BACKOFF_INCREMENT));
    }

    public void setGPSBackoffIncrement(int minutes) {
        putInt(KEY_GPS_BACKOFF_INCREMENT, minutes);
    }

    public int getGPSMaxBackoffTime() {
        return getInt(KEY_GPS_MAX_BACKOFF_TIME, Integer.parseInt(AppConstants.GPS_DEFAULT_MAX_BACKOFF_TIME));
    }

    public void setGPSMaxBackoffTime(int minutes) {
        putInt(KEY_GPS_MAX_BACKOFF_TIME, minutes);
    }

    public Date getLastLocationTime() {
        return getDate(KEY_LAST_LOCATION_TIME);
    }

    public void setLastLocationTime(Date time) {
        putDate(KEY_LAST_LOCATION_TIME, time);
    }

    public Date getNextLocationTime() {
        return getDate(KEY_NEXT_LOCATION_TIME);
    }

    public void setNextLocationTime(Date time) {
        putDate(KEY_NEXT_LOCATION_TIME, time);
    }

    public String getGpsNbiKey() {
        return getString(KEY_GPS_NBI_KEY, null);
    }

    /**
     * Nothing in the app sets it; a server property does, stored as a String like every other.
     */
    public boolean getGpsIgnoreNbi() {
        return Boolean.parseBoolean(getString(KEY_GPS_IGNORE_NBI, "false"));
    }

    public AutoSyncFrequency getAutosyncFrequency() {
        return AutoSyncFrequency.getAutoSyncFrequency(getString(KEY_AUTOSYNC_FREQUENCY, null));
    }

    public void setAutosyncFrequency(AutoSyncFrequency frequency) {
        putEnum(KEY_AUTOSYNC_FREQUENCY, frequency);
    }

    public AutoSyncDayOfMonth getAutosyncDayOfMonth() {
        return AutoSyncDayOfMonth.getAutoSyncDayOfMonth(getString(KEY_AUTOSYNC_DAY_OF_MONTH, null));
    }

    public void setAutosyncDayOfMonth(AutoSyncDayOfMonth dayOfMonth) {
        putEnum(KEY_AUTOSYNC_DAY_OF_MONTH, dayOfMonth);
    }

    public AutoSyncDayOfWeek getAutosyncDayOfWeek() {
        return AutoSyncDayOfWeek.getAutoSyncDayOfWeek(getString(KEY_AUTOSYNC_DAY_OF_WEEK, null));
    }

    public void setAutosyncDayOfWeek(AutoSyncDayOfWeek dayOfWeek) {
        putEnum(KEY_AUTOSYNC_DAY_OF_WEEK, dayOfWeek);
    }

    public AutoSyncTimeOfDay getAutosyncTimeOfDay() {
        return AutoSyncTimeOfDay.getAutoSyncTimeOfDay(getString(KEY_AUTOSYNC_TIME_OF_DAY, null));
    }

    public void setAutosyncTimeOfDay(AutoSyncTimeOfDay timeOfDay) {
        putEnum(KEY_AUTOSYNC_TIME_OF_DAY, timeOfDay);
    }

    public Date getLastSyncTime() {
        return getDate(KEY_LAST_SYNC_TIME);
    }

    public void setLastSyncTime(Date time) {
        putDate(KEY_LAST_SYNC_TIME, time);
    }

    public Date getNextSyncTime() {
        return getDate(KEY_NEXT_SYNC_TIME);
    }

    public void setNextSyncTime(Date time) {
        putDate(KEY_NEXT_SYNC_TIME, time);
    }

    /**
     * Retry delay in minutes of the last failed backup, -1 after a success.
     */
    public int getLastBackoff() {
        return getInt(KEY_LAST_BACKOFF, -1);
    }

    public void setLastBackoff(int minutes) {
        putInt(KEY_LAST_BACKOFF, minutes);
    }

    public void clearLastBackoff() {
        putInt(KEY_LAST_BACKOFF, -1);
    }

    public boolean getContentEnable() {
        return getBoolean(KEY_CONTENT_ENABLE, Boolean.parseBoolean(AppConstants.DEFAULT_CONTENT_ENABLE));
    }

    public boolean getContentVisible() {
        return getBoolean(KEY_CONTENT_VISIBLE, Boolean.parseBoolean(AppConstants.DEFAULT_CONTENT_VISIBLE));
    }

    public boolean getContactEnable() {
        return getBoolean(KEY_CONTACT_ENABLE, Boolean.parseBoolean(AppConstants.DEFAULT_CONTACT_ENABLE));
    }

    public boolean getContactVisible() {
        return getBoolean(KEY_CONTACT_VISIBLE, Boolean.parseBoolean(AppConstants.DEFAULT_CONTACT_VISIBLE));
    }

    public String getExcludeAccountType() {
        return getString(KEY_EXCLUDE_ACCOUNT_TYPE, null);
    }

    /**
     * The SIM account to leave out of contact sync, or null unless both name and type are stored.
     */
    public SimContactDao getExcludeAccountSimContact() {
        String name = getString(KEY_EXCLUDE_SIM_ACCOUNT_NAME, null);
        String type = getString(KEY_EXCLUDE_SIM_ACCOUNT_TYPE, null);
        return (name == null || type == null) ? null : new SimContactDao(name, type);
    }

    public String getValidAccountTypes() {
        return getString(KEY_VALID_ACCOUNT_TYPES, null);
    }

    public String getConnectedBlurAccountType() {
        return getString(KEY_CONNECTED_BLUR_ACCOUNT_TYPE, null);
    }

    public String getUnConnectedBlurAccountType() {
        return getString(KEY_UNCONNECTED_BLUR_ACCOUNT_TYPE, null);
    }

    public String getGMailAccountType() {
        return getString(KEY_GMAIL_ACCOUNT_TYPE, DEFAULT_GMAIL_ACCOUNT_TYPE);
    }

    public boolean getIgnoreContactPhoto() {
        return getBoolean(KEY_IGNORE_CONTACT_PHOTO, false);
    }

    public boolean getUsePersistentContent() {
        return getBoolean(KEY_USE_PERSISTENT_CONTENT, false);
    }

    /**
     * Contacts saved per batch, always > 0 (used as a modulus).
     */
    public int getSyncSaveBatch() {
        return (int) positive(getInt(KEY_SYNC_SAVE_BATCH, DEFAULT_SYNC_SAVE_BATCH), DEFAULT_SYNC_SAVE_BATCH);
    }

    /**
     * True when a wipe turned master sync off and restore must turn it back on.
     */
    public boolean getEnableGlobalSyncSettings() {
        return getBoolean(KEY_ENABLE_GLOBAL_SYNC_SETTINGS, false);
    }

    public void setEnableGlobalSyncSettings(boolean enable) {
        putBoolean(KEY_ENABLE_GLOBAL_SYNC_SETTINGS, enable);
    }

    public int getNumContactsSaved() {
        return getInt(KEY_NUM_CONTACTS_SAVED, 0);
    }

    public void setNumContactsSaved(int count) {
        putInt(KEY_NUM_CONTACTS_SAVED, count);
    }

    public int getNumContactsCreatedInMobile() {
        return getInt(KEY_NUM_CONTACTS_CREATED_IN_MOBILE, 0);
    }

    public void setNumContactsCreatedInMobile(int count) {
        putInt(KEY_NUM_CONTACTS_CREATED_IN_MOBILE, count);
    }

    public int getNumContactsUpdatedInMobile() {
        return getInt(KEY_NUM_CONTACTS_UPDATED_IN_MOBILE, 0);
    }

    public void setNumContactsUpdatedInMobile(int count) {
        putInt(KEY_NUM_CONTACTS_UPDATED_IN_MOBILE, count);
    }

    public int getNumContactsDeletedInMobile() {
        return getInt(KEY_NUM_CONTACTS_DELETED_IN_MOBILE, 0);
    }

    public void setNumContactsDeletedInMobile(int count) {
        putInt(KEY_NUM_CONTACTS_DELETED_IN_MOBILE, count);
    }

    public int getNumContactsCreatedInServer() {
        return getInt(KEY_NUM_CONTACTS_CREATED_IN_SERVER, 0);
    }

    public void setNumContactsCreatedInServer(int count) {
        putInt(KEY_NUM_CONTACTS_CREATED_IN_SERVER, count);
    }

    public int getNumContactsUpdatedInServer() {
        return getInt(KEY_NUM_CONTACTS_UPDATED_IN_SERVER, 0);
    }

    public void setNumContactsUpdatedInServer(int count) {
        putInt(KEY_NUM_CONTACTS_UPDATED_IN_SERVER, count);
    }

    public int getNumContactsDeletedInServer() {
        return getInt(KEY_NUM_CONTACTS_DELETED_IN_SERVER, 0);
    }

    public void setNumContactsDeletedInServer(int count) {
        putInt(KEY_NUM_CONTACTS_DELETED_IN_SERVER, count);
    }

    public void setNumAudiosSaved(int count) {
        putInt(KEY_NUM_AUDIOS_SAVED, count);
    }

    public void setNumAudiosCreatedInMobile(int count) {
        putInt(KEY_NUM_AUDIOS_CREATED_IN_MOBILE, count);
    }

    public void setNumAudiosDeletedInMobile(int count) {
        putInt(KEY_NUM_AUDIOS_DELETED_IN_MOBILE, count);
    }

    public void setNumAudiosCreatedInServer(int count) {
        putInt(KEY_NUM_AUDIOS_CREATED_IN_SERVER, count);
    }

    public void setNumAudiosDeletedInServer(int count) {
        putInt(KEY_NUM_AUDIOS_DELETED_IN_SERVER, count);
    }

    public void setNumImagesSaved(int count) {
        putInt(KEY_NUM_IMAGES_SAVED, count);
    }

    public void setNumImagesCreatedInMobile(int count) {
        putInt(KEY_NUM_IMAGES_CREATED_IN_MOBILE, count);
    }

    public void setNumImagesDeletedInMobile(int count) {
        putInt(KEY_NUM_IMAGES_DELETED_IN_MOBILE, count);
    }

    public void setNumImagesCreatedInServer(int count) {
        putInt(KEY_NUM_IMAGES_CREATED_IN_SERVER, count);
    }

    public void setNumImagesDeletedInServer(int count) {
        putInt(KEY_NUM_IMAGES_DELETED_IN_SERVER, count);
    }

    public void setNumVideosSaved(int count) {
        putInt(KEY_NUM_VIDEOS_SAVED, count);
    }

    public void setNumVideoCreatedInMobile(int count) {
        putInt(KEY_NUM_VIDEOS_CREATED_IN_MOBILE, count);
    }

    public void setNumVideoDeletedInMobile(int count) {
        putInt(KEY_NUM_VIDEOS_DELETED_IN_MOBILE, count);
    }

    public void setNumVideoCreatedInServer(int count) {
        putInt(KEY_NUM_VIDEOS_CREATED_IN_SERVER, count);
    }

    public void setNumVideoDeletedInServer(int count) {
        putInt(KEY_NUM_VIDEOS_DELETED_IN_SERVER, count);
    }

    private void putString(String key, String value) {
        edit().putString(key, value).commit();
    }

    private void putInt(String key, int value) {
        edit().putInt(key, value).commit();
    }

    private void putLong(String key, long value) {
        edit().putLong(key, value).commit();
    }

    private void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value).commit();
    }

    /**
     * Stores the constant's name; null removes the key.
     */
    private void putEnum(String key, Enum<?> value) {
        putString(key, value == null ? null : value.name());
    }

    /**
     * Dates are stored as epoch millis; null removes the key.
     */
    private void putDate(String key, Date value) {
        if (value == null) {
            edit().remove(key).commit();
        } else {
            putLong(key, value.getTime());
        }
    }

    private Date getDate(String key) {
        return mPrefs.contains(key) ? new Date(getLong(key, 0L)) : null;
    }

    private static long positive(long value, long defValue) {
        return value > 0 ? value : defValue;
    }

    /**
     * Writes through the file's editor; once committed, each key put or removed is reported to
     * the listeners on the writing thread. A clear() is not reported.
     */
    private class AppPrefsEditor implements Editor {

        private final Editor mEditor;
        private final Set<String> mKeys = new LinkedHashSet<String>();

        AppPrefsEditor(Editor editor) {
            mEditor = editor;
        }

        public Editor putString(String key, String value) {
            mEditor.putString(key, value);
            mKeys.add(key);
            return this;
        }

        public Editor putStringSet(String key, Set<String> values) {
            mEditor.putStringSet(key, values);
            mKeys.add(key);
            return this;
        }

        public Editor putInt(String key, int value) {
            mEditor.putInt(key, value);
            mKeys.add(key);
            return this;
        }

        public Editor putLong(String key, long value) {
            mEditor.putLong(key, value);
            mKeys.add(key);
            return this;
        }

        public Editor putFloat(String key, float value) {
            mEditor.putFloat(key, value);
            mKeys.add(key);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            mEditor.putBoolean(key, value);
            mKeys.add(key);
            return this;
        }

        public Editor remove(String key) {
            mEditor.remove(key);
            mKeys.add(key);
            return this;
        }

        public Editor clear() {
            mEditor.clear();
            return this;
        }

        public boolean commit() {
            boolean committed = mEditor.commit();
            notifyListeners();
            return committed;
        }

        public void apply() {
            mEditor.apply();
            notifyListeners();
        }

        private void notifyListeners() {
            for (String key : mKeys) {
                for (OnSharedPreferenceChangeListener listener : s_listeners) {
                    listener.onSharedPreferenceChanged(AppPrefs.this, key);
                }
            }
            mKeys.clear();
        }
    }
}
