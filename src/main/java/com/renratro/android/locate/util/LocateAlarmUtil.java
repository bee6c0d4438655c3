package com.renratro.android.locate.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.persistent.AppPrefs;

import java.util.Date;

/**
 * Schedules the two location alarms: the get alarm takes a fix every user interval, the sync alarm
 * uploads the stored fixes. Both are one-shot alarms that the location services set again after
 * each run, so a run the receiver refuses (location off) ends the chain.
 * 
 * The alarm receiver sends "…alarm.sync.location" to getLocation and "…alarm.get.location" to
 * syncLocation (marked sic there), so the get alarm carries the sync action and the other way round.
 */
public class LocateAlarmUtil {

	private static final long MINUTE = 1000L * 60;
	private static final String ACTION_GET_ALARM = "com.renratro.android.alarm.sync.location";
	private static final String ACTION_SYNC_ALARM = "com.renratro.android.alarm.get.location";

	/**
	 * Sets both alarms from the stored interval when location is on; otherwise does nothing.
	 */
	public static void setLocationDefaultAlarm(Context context, AppPrefs appPrefs, Class<?> alarmReceiverClass) {
		if (appPrefs.getLocationEnable()) {
			setLocationGetAlarm(context, appPrefs.getGPSBackupTime(), alarmReceiverClass);
			setLocationSyncAlarm(context, appPrefs.getGPSDefaultSyncTime(), alarmReceiverClass);
		}
	}

	/**
	 * Takes a fix interval minutes from now and stores that time as the next location time.
	 */
	public static void setLocationGetAlarm(Context context, int interval, Class<?> alarmReceiverClass) {
		long alarmTime = System.currentTimeMillis() + interval * MINUTE;
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, alarmTime,
				getSender(context, ACTION_GET_ALARM, alarmReceiverClass));
		new AppPrefs(context).setNextLocationTime(new Date(alarmTime));
	}

	/**
	 * Uploads the stored fixes interval ms from now.
	 */
	public static void setLocationSyncAlarm(Context context, int interval, Class<?> alarmReceiverClass) {
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
				getSender(context, ACTION_SYNC_ALARM, alarmReceiverClass));
	}

	public static void cancelLocationSyncAlarm(Context context, Class<?> alarmReceiverClass) {
		getAlarmManager(context).cancel(getSender(context, ACTION_SYNC_ALARM, alarmReceiverClass));
	}

	public static void cancelLocationAllAlarm(Context context, Class<?> alarmReceiverClass) {
		getAlarmManager(context).cancel(getSender(context, ACTION_GET_ALARM, alarmReceiverClass));
		cancelLocationSyncAlarm(context, alarmReceiverClass);
		new AppPrefs(context).setNextLocationTime(null);
	}

	/**
	 * Same action, receiver class and request code 0 each time, so setting replaces the pending
	 * alarm and cancelling matches it.
	 */
	private static PendingIntent getSender(Context context, String action, Class<?> alarmReceiverClass) {
		Intent intent = new Intent(action, null, context, alarmReceiverClass);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
