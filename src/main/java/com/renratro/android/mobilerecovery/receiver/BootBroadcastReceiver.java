/*
 * Fills in the shared boot receiver's hooks for this app. Alarms go to AlarmReceiver, and the
 * location alarm is re-armed on its default schedule through LocateAlarmUtil. The
 * phone-number-change service, backup alarm and notification data are left null or empty.
 */
package com.renratro.android.mobilerecovery.receiver;

import android.content.Context;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.receiver.BaseBootBroadcastReceiver;
import com.renratro.android.dao.NotificationDao;
import com.renratro.android.locate.util.LocateAlarmUtil;

public class BootBroadcastReceiver extends BaseBootBroadcastReceiver {

	@Override
	protected Class<?> getPhoneNumberChangeService() {
		return null;
	}

	@Override
	protected Class<?> getAlarmReceiverClass() {
		return AlarmReceiver.class;
	}

	@Override
	protected void setBackupExpiredAlarm(Context context, AppPrefs appPrefs,
			boolean expired) {
	}

	@Override
	protected void setLocationExpiredAlarm(Context context,
			AppPrefs appPrefs) {
		LocateAlarmUtil.setLocationDefaultAlarm(context, appPrefs, getAlarmReceiverClass());
	}

	@Override
	public NotificationDao getNotificationData(Context context) {
		return null;
	}

}
