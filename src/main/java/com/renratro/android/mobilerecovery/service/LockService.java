/*
 * Plugs this app's classes into the shared lock service: LockScreenActivity as the lock screen,
 * SmsAckService for acknowledgements and AlarmReceiver for alarms. It adds no other behaviour.
 */
package com.renratro.android.mobilerecovery.service;

import com.renratro.android.lock.service.BaseLockService;
import com.renratro.android.mobilerecovery.activity.LockScreenActivity;
import com.renratro.android.mobilerecovery.receiver.AlarmReceiver;

public class LockService extends BaseLockService {

	@Override
	protected Class<?> getLockScreenClass() {
		return LockScreenActivity.class;
	}

	@Override
	protected Class<?> getSmsAckService() {
		return SmsAckService.class;
	}

	@Override
	protected Class<?> getAlarmReceiverClass() {
		return AlarmReceiver.class;
	}

}
