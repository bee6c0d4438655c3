/*
 * Holds the string keys and numeric codes shared across the app: wake lock tags, alarm and intent
 * action names, intent extra keys, shared-preference setting keys, default setting values,
 * notification IDs, platform API levels, and bit flags for content types, features and device
 * state. Most action and extra names join INTENT_PREFIX or INTENT_EXTRA_PREFIX with a suffix. The
 * results are still compile-time constants, so they can serve as switch labels and are inlined
 * into callers. Fields of an interface are implicitly public, static and final.
 */
package com.renratro.android.app.constants;

public interface AppConstants {

    /**
     * Every WAKELOCK_ tag below is this prefix plus a suffix, so WAKELOCK_SYNC_SERVICE is
     * "com.renratro.android.wakelock.sync.service"; new tags should follow the same form.
     */
    public static final String WAKELOCK_PREFIX = "com.renratro.android.wakelock.";
    public static final String WAKELOCK_PROPERTY_EXCHANGE_SERVICE = WAKELOCK_PREFIX + "property.exchange.service";
    public static final String WAKELOCK_PHONE_NUMBER_CHANGE_SERVICE = WAKELOCK_PREFIX + "phone.number.change.service";
    /**
     * ALARM_LOCK is not built from WAKELOCK_PREFIX; its value begins with
     * "com.renratro.android.alarm.", the same form as the ALARM_ names below, so a check for
     * WAKELOCK_PREFIX does not match it.
     */
    public static final String ALARM_LOCK = "com.renratro.android.alarm.lock";
    public static final String WAKELOCK_LOCK_SERVICE = WAKELOCK_PREFIX + "lock.service";
    public static final String WAKELOCK_WIPE_SERVICE = WAKELOCK_PREFIX + "wipe.service";
    public static final String WAKELOCK_RESTORE_SERVICE = WAKELOCK_PREFIX + "restore.service";
    public static final String WAKELOCK_LOCATION_SYNC_SERVICE = WAKELOCK_PREFIX + "location.sync.service";
    public static final String WAKELOCK_SMS_ACK_SERVICE = WAKELOCK_PREFIX + "sms.ack.service";
    public static final String WAKELOCK_SYNC_SERVICE = WAKELOCK_PREFIX + "sync.service";
    public static final String WAKELOCK_CONTACT_SYNC_INTENT_SERVICE = WAKELOCK_PREFIX + "contact.sync.intent.service";
    public static final String WAKELOCK_SMS_PROCESSOR_SERVICE = WAKELOCK_PREFIX + "sms.processor.service";
    public static final String WAKELOCK_LOCATION_SERVICE = WAKELOCK_PREFIX + "location.service";

    /**
     * ALARM Constants
     */
    public static final String ALARM_GET_LOCATION = "com.renratro.android.alarm.get.location";
    /**
     * Alarm names are written out in full rather than joined to a prefix, and each begins with
     * "com.renratro.android.alarm."; ALARM_SYNC_PROPERTY ends in "property.exchange.sync", a word
     * order that differs from its name.
     */
    public static final String ALARM_SMS_ACK = "com.renratro.android.alarm.sms.ack";
    public static final String ALARM_SYNC_CONTACT = "com.renratro.android.alarm.sync.contact";
    public static final String ALARM_SYNC_LOCATION = "com.renratro.android.alarm.sync.location";
    public static final String ALARM_SYNC_PROPERTY = "com.renratro.android.alarm.property.exchange.sync";

    /**
     * Held as a String, so callers must parse it before use, e.g. Integer.parseInt gives 180.
     */
    public static final String MAX_ALARM_TIMEOUT = "180";
    /**
     * Extra keys are built from this prefix, e.g. INTENT_EXTRA_OPERATION becomes
     * "com.renratro.android.extra.operation".
     */
    public static final String INTENT_EXTRA_PREFIX = "com.renratro.android.extra.";
    /**
     * Action names are built from this prefix, e.g. INTENT_SYNC becomes
     * "com.renratro.android.intent.sync".
     */
    public static final String INTENT_PREFIX = "com.renratro.android.intent.";

    /**
     * Delivery Status Intent
     */
    public static final String EXTRA_SENDER = "sender";

    /**
     * Sign In
     */
    public static final String INTENT_SIGN_IN = "com.renratro.android.intent.SIGN_IN";
    /**
     * These actions spell out the same text as INTENT_PREFIX but end in upper-case suffixes, e.g.
     * "com.renratro.android.intent.SIGN_UP"; string matching is case-sensitive, so they never
     * equal a lower-case action built from the prefix.
     */
    public static final String INTENT_SIGN_UP = "com.renratro.android.intent.SIGN_UP";
    public static final String INTENT_WRONG_NUMBER = "com.renratro.android.intent.WRONG_NUMBER";
    public static final String INTENT_MAINMENU_BACKUP = "com.renratro.android.intent.MAIN_MENU_BACKUP";
    public static final String INTENT_MAINMENU_RESTORE = "com.renratro.android.intent.MAIN_MENU_RESTORE";
    /**
     * PASSWORD Reset
     */

    public static final String INTENT_EXTRA_INVOKEDFROM = INTENT_EXTRA_PREFIX + "invoked.from";
    /**
     * Written out in full, but equal to INTENT_PREFIX + "security".
     */
    public static final String INTENT_SECURITY = "com.renratro.android.intent.security";
    public static final String INTENT_PASSWORD = INTENT_PREFIX + "password";
    public static final String INTENT_UNLOCK = INTENT_PREFIX + "unlock";
    public static final String INTENT_EMAIL = INTENT_PREFIX + "email";
    /**
     * Builds on INTENT_SECURITY rather than INTENT_PREFIX, giving
     * "com.renratro.android.intent.security.and.email".
     */
    public static final String INTENT_SECURITY_AND_EMAIL = INTENT_SECURITY + ".and.email";


    /*** Restore ****/
    public static final String INTENT_EXTRA_OPERATION = INTENT_EXTRA_PREFIX + "operation";

    public static final String INTENT_RESTORE_CLOUD_SERVICE = "com.renratro.android.intent.restore.cloud";


	/* Shared Preference Settings *****/

    public static final String CONFIG_SERVERURL = "serverUrl";
    /**
     * Setting keys carry no prefix and mix camelCase ("securityServerUrl") with hyphenated forms
     * ("sms-sender"), so a lookup finds a value only under the exact spelling.
     */
    public static final String CONFIG_SECURITYSERVERURL = "securityServerUrl";
    public static final String CONFIG_SMSSENDER = "sms-sender";
    public static final String CONFIG_CTNURL = "ctn-url";
    public static final String CONFIG_AUTHURL = "auth-url";
    public static final String CONFIG_PASSWORD_TYPE = "password-type";
    public static final String CONFIG_MINIMUM_PASSWORD_LENGTH = "min-password-length";
    public static final String CONFIG_MAXIMUM_PASSWORD_LENGTH = "max-password-length";


    /*** Intents */
    public static final String INTENT_EXTRA_WIPE_AFTER_SYNC = INTENT_EXTRA_PREFIX + "wipe.after.sync";
    /**
     * In this block, keys containing EXTRA use INTENT_EXTRA_PREFIX, while the other INTENT_ names
     * are action strings built from INTENT_PREFIX.
     */
    public static final String INTENT_EXTRA_FULL_SYNC = INTENT_EXTRA_PREFIX + "full.sync";
    /**
     * The split across lines still forms one constant,
     * "com.renratro.android.extra.delete.as.sync.adapter".
     */
    public static final String INTENT_EXTRA_DELETE_AS_SYNC_ADAPTER = INTENT_EXTRA_PREFIX
            + "delete.as.sync.adapter";
    public static final String INTENT_EXTRA_DO_CONTACT_SYNC = INTENT_EXTRA_PREFIX + "do.contact.sync";
    public static final String INTENT_EXTRA_PROPERTYEXCHANGE_ONLY = INTENT_EXTRA_PREFIX
            + "property.exchange.only";
    public static final String INTENT_EXTRA_DO_FULL_SCAN = INTENT_EXTRA_PREFIX + "do.full.scan";
    public static final String INTENT_EXTRA_SMS_INVOKED = INTENT_EXTRA_PREFIX + "sms.invoked";
    public static final String INTENT_APP_FLOW_FOREGROUND = INTENT_PREFIX + "appflow.foreground";
    public static final String INTENT_EXTRA_SCHEDULE_AUTO_SYNC = INTENT_EXTRA_PREFIX + "schedule.auto.sync";
    public static final String INTENT_EXTRA_PROGRESS_ERROR = INTENT_EXTRA_PREFIX + "progress.error";
    public static final String INTENT_EXTRA_SYNC_DIRECTION = INTENT_EXTRA_PREFIX + "sync.direction";
    public static final String INTENT_EXTRA_SYNC_AUTOMATIC = INTENT_EXTRA_PREFIX + "sync.automatic";
    public static final String INTENT_EXTRA_PROGRESS = INTENT_EXTRA_PREFIX + "progress";
    public static final String INTENT_EXTRA_MAX_PROGRESS = INTENT_EXTRA_PREFIX + "max.progress";
    public static final String INTENT_EXTRA_ERRORCODE = INTENT_EXTRA_PREFIX + "error.code";
    public static final String INTENT_EXTRA_RESTORE_OPTION = INTENT_EXTRA_PREFIX + "show.restore.option";
    public static final String INTENT_EXTRA_ERRORMESSAGE = INTENT_EXTRA_PREFIX + "error.message";
    public static final String INTENT_EXTRA_RESET_APP = INTENT_EXTRA_PREFIX + "reset.application";
    /**
     * Shares its suffix with INTENT_EXTRA_AUTOSYNC below, but the prefixes differ
     * ("...intent.auto.sync" against "...extra.auto.sync"), so the action and the extra key never
     * collide.
     */
    public static final String INTENT_AUTO_SYNC = INTENT_PREFIX + "auto.sync";
    public static final String INTENT_MANUAL_SYNC = INTENT_PREFIX + "manual.sync";
    public static final String INTENT_SYNC = INTENT_PREFIX + "sync";
    public static final String INTENT_PROPERTY_EXCHANGE = INTENT_PREFIX + "property.exchange";
    public static final String INTENT_LOCATION_SYNC = INTENT_PREFIX + "location.sync";
    public static final String INTENT_SEND_SMS_ACK = INTENT_PREFIX + "send.sms.ack";
    public static final String INTENT_SETUP_COMPLETE = INTENT_PREFIX + "setup.complete";
    public static final String INTENT_FINISH_ALL_ACTIVITY = INTENT_PREFIX + "finish.all.activity";
    /**
     * INTENT_PREFIX already ends in "intent.", so this value is
     * "com.renratro.android.intent.intent.action.preference".
     */
    public static final String INTENT_ACTION_PREFERENCE = INTENT_PREFIX + "intent.action.preference";
    public static final String INTENT_SHOW_ACTIVITY_LOG = INTENT_PREFIX + "show.activity.log";
    public static final String INTENT_SHOW_THREAT_HISTORY = INTENT_PREFIX + "show.threat.history";
    public static final String INTENT_START_FULL_SCAN = INTENT_PREFIX + "start.full.scan";
    public static final String INTENT_APP_CATALOG_PROGRESS = INTENT_PREFIX + "app.catalog.progress";
    public static final String INTENT_THREAT_SCAN_PROGRESS = INTENT_PREFIX + "threat.scan.progress";
    public static final String INTENT_FILE_SCANNED_PROGRESS = INTENT_PREFIX + "file.scanned.progress";
    public static final String INTENT_EXTRA_THREATS_DETECTED_INT = INTENT_EXTRA_PREFIX
            + "threats.detected.int";
    public static final String INTENT_SIG_FILE_DOWNLOAD_PROGRESS = INTENT_PREFIX
            + "sig.file.download.progress";
    public static final String INTENT_EXTRA_TITLE_DISPLAY = INTENT_EXTRA_PREFIX + "title.message";
    public static final String INTENT_EXTRA_MESSAGE_DISPLAY = INTENT_EXTRA_PREFIX + "message.message";
    public static final String INTENT_EXTRA_PROGRESS_ITEM_STRING = INTENT_EXTRA_PREFIX
            + "progress.item.string";
    public static final String INTENT_EXTRA_PROGRESS_COMPLETE = INTENT_EXTRA_PREFIX + "progress.complete";
    public static final String INTENT_EXTRA_AUTOSYNC = INTENT_EXTRA_PREFIX + "auto.sync";
    public static final String INTENT_EMAIL_PASSWORD = INTENT_PREFIX + "email.password";
    public static final String INTENT_PHONE_PASSWORD = INTENT_PREFIX + "phone.password";

    /**
     * The value ends in "upscale"; matching goes by this string, not by the field name.
     */
    public static final String INTENT_UPSALE = INTENT_PREFIX + "upscale";
    public static final String INTENT_CLOUD_CONTACTS_INSTRUCTION = INTENT_PREFIX
            + "cloud.contacts.instructions";
    public static final String INTENT_PRICE_AND_TERMS = INTENT_PREFIX + "price.and.terms";

    /*** SCHEDULE RETRIES ****/
    public final static String APPASSIST_SERVER_REQUERY_TIME_INTERVAL = "app-assist-server-requery-time-interval";


    /**
     * Restore related constants
     */
    public static final String INTENT_PHONE = INTENT_PREFIX + "phone";

    public static final String LOCATION_ENABLE = "location_enable";
    /**
     * Most defaults here are Strings holding numbers or "true"/"false", so callers must parse
     * them, e.g. Long.parseLong gives 3600000 and Boolean.parseBoolean("false") gives false.
     */
    public final static String GPS_DEFAULT_SYNC_TIME_INTERVAL = "3600000";
    public final static String GPS_DEFAULT_ENABLE = "false";
    /**
     * GPS_ALG_ codes 0 to 2 are plain sequential codes, not bit flags (1 | 2 would give 3, which
     * no code has), and the GPS_BACKOFF_ codes reuse 0 and 1, so a value only has meaning within
     * its own set.
     */
    public final static int GPS_ALG_NONE = 0;
    public final static int GPS_ALG_INCREMENTAL = 1;
    public final static int GPS_ALG_EXPONENTIAL = 2;
    public final static int GPS_BACKOFF_ALL = 0;
    public final static int GPS_BACKOFF_SAME_LOCATION = 1;
    /**
     * Unlike its neighbours, this default is an int and needs no parsing.
     */
    public final static int GPS_DEFAULT_BACKOFF_ATTEMPT = 0;
    public final static String GPS_DEFAULT_BACKOFF_INCREMENT = "10";
    public final static String GPS_DEFAULT_MAX_BACKOFF_TIME = "60";
    public final static String DEFAULT_CONTENT_ENABLE = "false";
    public final static String DEFAULT_CONTENT_VISIBLE = "false";
    public final static String DEFAULT_CONTACT_ENABLE = "true";
    public final static String DEFAULT_CONTACT_VISIBLE = "true";
    public final static String GPS_DEFAULT_MINIMUM_DISTANCE = "50";
    public final static String GPS_DEFAULT_BACKUP_INTERVAL = "15";
    public final static String DEFAULT_PROPERTY_EXCHANGE_COUNT_DOWN = "50";
    public final static String CONFIG_AUTOSYNC_INTERVAL = "autosync-interval";
    public final static String CONFIG_AUTOSYNC_DAYOFWEEK = "autosync-dayofweek";
    public final static String CONFIG_AUTOSYNC_DAYOFMONTH = "autosync-dayofmonth";
    public static final String CONFIG_AUTOSYNC_TIMEOFDAY = "autosync-timeofday";
    public static final String CONFIG_AUTOSYNC_SECONDINHOUR = "autosync-secondinhour";
    public static final String CONFIG_CARRIER = "carrier";
    public static final String CONFIG_PHONENUMBER = "phonenumber";
    public static final String CONFIG_FEATURES = "features";
    public static final String CONFIG_ENDPOINT_IDENTIFIER = "endpoint-identifier";
    public static final String CONFIG_APPVERSION = "appVersion";
    public static final int SYNC_TYPE_AUTO = 0;
    public static final int SYNC_TYPE_MANUAL = 1;
    /**
     * Content-type flags each hold one bit: CONTACTS 1, AUDIOS 2, IMAGES 4, VIDEOS 8. ALL_TYPES is
     * therefore 15, and a mask is tested with &, e.g. (mask & IMAGES) != 0. NONE is 0, with no bit
     * set. AUDIOS is declared last but owns the 2 bit.
     */
    public static final int NONE = 0;
    public static final int CONTACTS = 1;
    public static final int IMAGES = 4;
    public static final int VIDEOS = 8;
    public static final int AUDIOS = 2;
    public static final int ALL_TYPES = CONTACTS | IMAGES | VIDEOS | AUDIOS;
    public static final String ENABLE_AIRPLANEPROTECTION_MODE = "enable.airplane.protection.mode";
    /**
     * Android replaces a posted notification that reuses an ID, so with distinct IDs the upgrade,
     * reset and message notifications can show at once.
     */
    public static final int APPLICATION_UPGRADE_NOTIFICATION_ID = 111111;
    public static final int APPLICATION_RESET_NOTIFICATION_ID = 222222;
    public static final int APPLICATION_MESSAGE_NOTIFICATION_ID = 333333;
    public static final String RESET_NOTIFICATION = "com.renratro.android.reset_notification";
    /**
     * These name Google's C2DM registration action and services package, which are defined outside
     * this app, so their values cannot be changed here.
     */
    public static final String C2DM_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    public static final String GOOGLE_GSF_PACKAGE = "com.google.android.gsf";
    /**
     * Device state codes: STATE_LOCK is 1, and the hex literals make STATE_WIPE 16 and STATE_ALARM
     * 256. Each is a single bit, so states combine with |, e.g. STATE_LOCK | STATE_WIPE is 17.
     * STATE_NORMAL is 0, with no bit set.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOCK = 1;
    public static final int STATE_WIPE = 0X00000010;
    public static final int STATE_ALARM = 0X00000100;
    /**
     * A bare key, "app", not built from INTENT_EXTRA_PREFIX, like EXTRA_SENDER.
     */
    public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    public static final String STUB_APPLICATION = "stub_application";
    public static final String SECURESMS_SALT = "socks";
    public static final String SAFEBROWSER_SERVERURL = "safeBrowserServerUrl";

    /**
     * These equal the Android API levels in Build.VERSION_CODES (CUPCAKE 3 up to
     * ICE_CREAM_SANDWICH 14), so they can be compared with Build.VERSION.SDK_INT, e.g. SDK_INT >=
     * FROYO holds on level 8 and up.
     */
    public static final int CUPCAKE = 3;
    public static final int DONUT = 4;
    public static final int ECLAIR = 5;
    public static final int FROYO = 8;
    public static final int GINGERBREAD = 9;
    public static final int HONEYCOMB = 11;
    public static final int ICECREAM = 14;

    /**
     * Feature flags are long bits 1, 2, 4, 8 and 16, and FEATURE_ALL ORs them to 31. A new flag at
     * bit 31 or above needs a long shift such as 1L << 31, since 1 << 31 is a negative int.
     */
    public final static long FEATURE_NONE = 0;
    public final static long FEATURE_MOBILE_BACKUP = 1;
    public final static long FEATURE_MOBILE_RECOVERY = 1 << 1;
    public final static long FEATURE_PREMIUM_BACKUP = 1 << 2;
    public final static long FEATURE_MOBILE_SECURITY_THREATSCAN = 1 << 3;
    public final static long FEATURE_MOBILE_SECURITY_DEFENDER = 1 << 4;
    public final static long FEATURE_ALL = FEATURE_MOBILE_BACKUP | FEATURE_MOBILE_RECOVERY
            | FEATURE_PREMIUM_BACKUP | FEATURE_MOBILE_SECURITY_THREATSCAN
            | FEATURE_MOBILE_SECURITY_DEFENDER;

    /**
     * These are int codes, not single bits. Read as a mask, 6 would equal FEATURE_MOBILE_RECOVERY
     * | FEATURE_PREMIUM_BACKUP and 5 would equal FEATURE_MOBILE_BACKUP | FEATURE_PREMIUM_BACKUP,
     * so they stay apart from the long flags above.
     */
    public final static int FEATURE_MESSAGE_POLL = 6;
    public final static int FEATURE_OTA_ONLY = 5;
    public static final String BLOCKED_URL = "blockedurl";
    public static final String LASTVISITEDGOOD_URL = "lastgoodurl";
}
