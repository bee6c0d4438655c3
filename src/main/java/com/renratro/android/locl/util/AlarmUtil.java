package com.renratro.android.locl.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmUtil {

	/**
	 * Starts an Alarm manager, which sends lock intents to
	 * the given alarm receiver.
	 * 
	 * If the alarm already exists, it updates the repeating interval. 
	 * 
	 * @param context
	 */
	public static void setLockAlarm (Context context, long lockAlarmDelay, Class<?> alarmReceiverClass) {
		Intent intent = new Intent("com.renratro.android.alarm.lock", null, context, alarmReceiverClass);
		
		// Both methods build the same action, component and request code 0. This lets
		// cancelLockAlarm match the PendingIntent used here.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// First fires lockAlarmDelay ms from now, then every lockAlarmDelay ms, waking the device. A
		// delay of 60000 gives +60 s, +120 s, and so on.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lockAlarmDelay, lockAlarmDelay, sender);
	}
	
	public static void cancelLockAlarm(Context context, Class<?> alarmReceiverClass) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.renratro.android.alarm.lock", null, context, alarmReceiverClass);
		// am.cancel matches by intent equality, so the freshly created PendingIntent still cancels
		// the alarm set above.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(sender);
	}
}
