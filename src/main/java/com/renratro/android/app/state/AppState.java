package com.renratro.android.app.state;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.dao.NotificationDao;
import com.renratro.android.enums.AutoSyncDayOfMonth;
import com.renratro.android.enums.AutoSyncDayOfWeek;
import com.renratro.android.enums.AutoSyncTimeOfDay;
import com.renratro.android.persistent.SyncDatabase;
import com.renratro.android.util.DeviceUtil;

import java.util.Hashtable;
import java.util.Random;
import java.util.UUID;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Static device, notification and wake-lock helpers. The named wake locks are shared by the whole
 * process through the locks table.
 */
public class AppState {
	private static final Logger logger = LoggerFactory.getLogger(AppState.class);

	private static final String EMPTY_STRING = "";

	public static Hashtable<String, WakeLock> locks = new Hashtable<String, WakeLock>();

	/**
	 * Get the SDK version the device is currently running.
	 * 
	 * @return int the version of the SDK.
	 */
	public static int getSDKVersion() {
		// Build.VERSION.SDK is a string, so a non-numeric value throws NumberFormatException here.
		return Integer.parseInt(Build.VERSION.SDK);
	}

	/**
	 * Get a string representing the current application version.
	 * 
	 * @return a string representing the current application version. If this cannot be determined, a string of "Unknown"
	 *         is returned.
	 */
	public static String getApplicationVersion(Context context) {
		PackageInfo info = null;
		try {
			// Flag 0 asks for no extra package details; a failed lookup yields "Unknown" rather
			// than null.
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException exception) {
			Log.d("Failed to find package info", exception.toString());
		}
		return (info == null ? "Unknown" : info.versionName);
	}

	/**
	 * This method returns a String identifying the device.
	 * 
	 * @return String identifying the device.
	 */
	public static String getDeviceIdentifier() {
		return getDeviceIdentifier(EMPTY_STRING, EMPTY_STRING);
	}

	public static String getDeviceIdentifier(final String prefix, final String suffix) {
		String id = Build.FINGERPRINT;
		// Falls back to model plus SDK level with spaces removed. For example, "Model X" on SDK 8
		// becomes "ModelX/8".
		if (id == null || "".equals(id) || "unknown".equals(id)) {
			id = (Build.MODEL + "/" + AppState.getSDKVersion()).replace(" ", ""); // remove whitespace
		}

		// With the no-argument overload both affixes are empty, so the bare id is returned.
		return prefix + id + suffix;
	}

	/**
	 * This method returns a String identifying the device IMEI.
	 * 
	 * @return String identifying the device IMEI.
	 */
	public static String getDeviceIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * This method tries to get a useful identifier for the device.
	 * 
	 * @param context
	 *        the current context.
	 * @return a String identifying this device, or a random UUID if no useful information could be found.
	 */
	public static String lookupEndpointIdentifier(Context context) {
		// Tries ANDROID_ID, then IMEI, then Wi-Fi MAC, then a random UUID. Only null moves on to
		// the next source, so an empty string is returned as is. The UUID is not stored here, so
		// each call that reaches it returns a different value.
		String deviceId;

		ContentResolver cr = context.getContentResolver();
		deviceId = Secure.getString(cr, Secure.ANDROID_ID);
		if (deviceId == null) {
			logger.info("AndroidID is null. Using IMEI instead");
			deviceId = getDeviceIMEI(context);
		}

		if (deviceId == null) {
			logger.info("IMEI is null. Using MAC instead");
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			deviceId = wi.getMacAddress();
		}

		if (deviceId == null) {
			logger.warn("Unable to get any identifying information about this device. Making up my own.");
			deviceId = UUID.randomUUID().toString();
		}

		return deviceId;
	}

	/**
	 * Synchronized so two callers cannot both create a lock under the same name. A lock is
	 * acquired only when not already held, so each name holds at most one count and a single
	 * release frees it.
	 */
	public static synchronized void acquireLock(Context context, String lockName, int lockType) {
		// check to see if the lock exists already
		WakeLock wakeLock = locks.get(lockName);

		if (wakeLock == null) {
			// no lock exists instantiate it, ensure it's reference counted and add it to list
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(lockType, lockName);
			wakeLock.setReferenceCounted(true);
			locks.put(lockName, wakeLock);
		}

		if (!wakeLock.isHeld()) {
			// acquire the lock if we don't already own it
			wakeLock.acquire();
		}
	}

	public static synchronized void releaseLock(String lockName) {
		WakeLock wakeLock = locks.get(lockName);

		// Ensure that we have the lock before release
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		// The entry is dropped even when nothing was held, so the next acquire builds a new
		// WakeLock.
		locks.remove(lockName);
	}

	/**
	 * Sets the Notification to the status bar.
	 * 
	 * @param notificationData
	 *        Notification data object
	 */
	public static void setNotification(NotificationDao notificationData) {
		// showing Notification
		Intent intent = new Intent(notificationData.mContext, notificationData.mNotificationLaunchClass);
		// Needed because the context may not be an Activity, and starting an activity from outside
		// one requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationManager mNotificationManager = (NotificationManager) notificationData.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification();

		// icon to display
		mNotification.icon = notificationData.mNotificationIcon;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;

		// Request code 0 and flags 0 mean a later call with an equal intent gets back the existing
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(notificationData.mContext, 0, intent, 0);

		// A non-null title or body string takes precedence over the matching resource ID.
		mNotification.setLatestEventInfo(notificationData.mContext,
				notificationData.mNotificationTitleString == null ? notificationData.mContext.getString(notificationData.mNotificationTitle) : notificationData.mNotificationTitleString,
				notificationData.mNotificationBodyString == null ? notificationData.mContext.getString(notificationData.mNotificationBody) : notificationData.mNotificationBodyString, contentIntent);

		// The ticker always comes from the body resource ID, whether or not a body string was
		// given.
		mNotification.tickerText = notificationData.mContext.getString(notificationData.mNotificationBody);

		// Notifying again with the same ID replaces the earlier notification.
		mNotificationManager.notify(notificationData.mNotificationID, mNotification);

	}

	/**
	 * This method checks to see if the phone number has been changed.
	 * 
	 * @param context
	 *        the current context.
	 * @param savedPhoneNumber
	 *        the number you want to compare against.
	 * @return true if the current phone number is known and differs from the saved one, false otherwise
	 */
	public static boolean isPhoneNumberChanged(Context context, String savedPhoneNumber) {
		final String currentPhoneNumber = lookupPhoneNumber(context);
		// When the current number cannot be read, it compares the saved number with itself, so the
		// result is false. savedPhoneNumber must not be null.
		return !(savedPhoneNumber.equals(currentPhoneNumber != null ? currentPhoneNumber : savedPhoneNumber));
	}

	/**
	 * This method tries to get the phone number. The phone number is normalized to the NANP format.
	 * 
	 * @param context
	 *        the current context.
	 * @return the phone number or null if it cannot be found.
	 */
	public static String lookupPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		// fake a phone number for the emulator
		if (!DeviceUtil.isSimulator()) {
			// if the number exists, normalize it
			if (phoneNumber != null) {
				// for some reason it is possible for some phone service providers to insert
				// the '+' and country code and even 1 before the phone number.
				// normalize the phone number to the NANP format by removing any of these prefixes.
				if (phoneNumber.startsWith("+")) {
					// remove the '+'
					phoneNumber = phoneNumber.substring(1, phoneNumber.length());
				}
				// Only one leading '1' is stripped. For example, "+15551234567" becomes
				// "15551234567" and then "5551234567".
				if (phoneNumber.startsWith("1")) {
					// remove the 1
					phoneNumber = phoneNumber.substring(1, phoneNumber.length());
				}
				// Checked after stripping, so a value of "unknown" becomes null.
				if (phoneNumber.equals("unknown")) {
					phoneNumber = null;
				}
			}
		} else {
			// On the simulator a fixed ten-digit number is returned, whatever the line reports.
			phoneNumber = "5555550100";
		}
		return phoneNumber;
	}

	/**
	 * Clears all data from the application db and preferences.
	 * 
	 * @param context
	 *        the current context
	 */
	public static void resetEverything(Context context) {
		// Prefs are cleared first; the database handle opened here is closed once both tables are
		// cleared.
		AppPrefs pref = new AppPrefs(context);
		final SyncDatabase db = new SyncDatabase(context);

		pref.clearAll();
		db.deleteAllContactVersions();
		db.clearHash();

		db.close();
	}

	/**
	 * Call this method with the device fingerprint or feature id. This will determine of the device state has changed in a substantial way. Namely, has the
	 * device fingerprint changed since we last checked it and has the endpoint (endpoint identifies the device) changed. If either of these are true we should
	 * auto-register. This method also handles updating all the device state values stored persistently if there is a difference detected.
	 * 
	 * @param context
	 *        the current context
	 * @param fingerPrint
	 *        the device fingerprint
	 * @return true if we should auto-register, false otherwise
	 */
	public static boolean requiresSilentProvision(Context context, String fingerPrint) {
		boolean needsProvision = false;
		AppPrefs prefs = new AppPrefs(context);
		String androidId = null;
		// Each lookup has its own try, so one failing source leaves the others available and just
		// stays null.
		try {
			androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		} catch (Exception exception) {
		}
		String imei = null;
		try {
			imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception exception) {
		}
		String macAddress = null;
		try {
			macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception exception) {
		}

		final String lastEndpoint = prefs.getEndpointIdentifier();
		final String lastFeatureId = prefs.getDeviceIdentifier();

		// The endpoint counts as unchanged if it equals any of the three current ids. equals(null)
		// is false, so a missing source never matches. A changed fingerprint alone also triggers
		// provisioning.
		if (!(lastEndpoint.equals(androidId) || lastEndpoint.equals(imei) || lastEndpoint.equals(macAddress))
				|| !lastFeatureId.equals(fingerPrint)) {
			// endpoint id or feature id has changed, update the stored endpoint
			if (androidId != null) {
				// favorite android id first
				prefs.setEndpointIdentifier(androidId);
			} else {
				// Stored preference order is ANDROID_ID, then IMEI, then MAC, matching
				// lookupEndpointIdentifier except for the UUID fallback.
				if (imei != null) {
					// then imei if present
					prefs.setEndpointIdentifier(imei);
				} else {
					// lastly mac address, without a null check
					prefs.setEndpointIdentifier(macAddress);
				}
			}
			needsProvision = true;
		}

		// The fingerprint is saved only when provisioning is needed, so an unchanged device leaves
		// prefs untouched.
		if (needsProvision) {
			// we have new data that needs provisioning, so update device id cache variable
			prefs.setDeviceIdentifier(fingerPrint);
		}

		return needsProvision;
	}

	/**
	 * This enables a component
	 * 
	 * @param context
	 *        the current context
	 * @param className
	 *        the class name of the component you want to enable
	 */
	public static void enableComponent(Context context, String className) {
		ComponentName cn = new ComponentName(context, className);
		// DONT_KILL_APP keeps the app's process running while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * This disables a component
	 * 
	 * @param context
	 *        the current context
	 * @param className
	 *        the class name of the component you want to disable
	 */
	public static void disableComponent(Context context, String className) {
		ComponentName cn = new ComponentName(context, className);
		context.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * This generates a random day of the month
	 * 
	 * @return the random {@link AutoSyncDayOfMonth}
	 */
	public static AutoSyncDayOfMonth generateRandomDayOfMonth(Random random) {
		// nextInt(28) yields 0 to 27; how those map to days is decided by
		// getByNumericalDayOfMonth.
		return AutoSyncDayOfMonth.getByNumericalDayOfMonth(random.nextInt(28));
	}

	/**
	 * This generates a random day of the week between Sunday and Thursday
	 * 
	 * @return the random {@link AutoSyncDayOfWeek}
	 */
	public static AutoSyncDayOfWeek generateRandomDayOfWeek(Random random) {
		// Bound 5 yields 0 to 4, one value per case below. The bound and the cases must change
		// together, or the default throws.
		int randomInt = random.nextInt(5);

		AutoSyncDayOfWeek autoSyncDayOfWeek;
		switch (randomInt) {
			case 0:
				autoSyncDayOfWeek = AutoSyncDayOfWeek.SUNDAY;
				break;
			case 1:
				autoSyncDayOfWeek = AutoSyncDayOfWeek.MONDAY;
				break;
			case 2:
				autoSyncDayOfWeek = AutoSyncDayOfWeek.TUESDAY;
				break;
			case 3:
				autoSyncDayOfWeek = AutoSyncDayOfWeek.WEDNESDAY;
				break;
			case 4:
				autoSyncDayOfWeek = AutoSyncDayOfWeek.THURSDAY;
				break;
			default:
				throw new RuntimeException("Unexpected random value: " + randomInt);
		}

		return autoSyncDayOfWeek;
	}

	/**
	 * This generates a random time of day.
	 * 
	 * @return the random {@link AutoSyncTimeOfDay}
	 */
	public static AutoSyncTimeOfDay generateRandomTimeOfDay(Random random) {
		// Bound 6 yields 0 to 5, one per time slot below. Keep the bound equal to the number of
		// cases.
		int randomInt = random.nextInt(6);

		AutoSyncTimeOfDay autoSyncTimeOfDay;
		switch (randomInt) {
			case 0:
				autoSyncTimeOfDay = AutoSyncTimeOfDay.PM11to12;
				break;
			case 1:
				autoSyncTimeOfDay = AutoSyncTimeOfDay.AM12to1;
				break;
			case 2:
				autoSyncTimeOfDay = AutoSyncTimeOfDay.AM1to2;
				break;
			case 3:
				autoSyncTimeOfDay = AutoSyncTimeOfDay.AM2to3;
				break;
			case 4:
				autoSyncTimeOfDay = AutoSyncTimeOfDay.AM3to4;
				break;
			case 5:
				autoSyncTimeOfDay = AutoSyncTimeOfDay.AM4to5;
				break;
			default:
				throw new RuntimeException("Unexpected random value: " + randomInt);
		}

		return autoSyncTimeOfDay;
	}

	/**
	 * This determines if the gps chip is enabled
	 * 
	 * @param context
	 *        the current context
	 * @return true if the gps chip is enabled, false otherwise
	 */
	public static boolean gpsChipProviderEnabled(Context context) {
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * This determines if the gps network is enabled
	 * 
	 * @param context
	 *        the current context
	 * @return true if the gps network is enabled, false otherwise
	 */
	public static boolean gpsNetworkProviderEnabled(Context context) {
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

}
