package com.renratro.android.alarm.service;

import android.content.Context;
import android.content.Intent;

public abstract class BaseSmsProcessorAlarmService  {

	/**
	 * Does nothing when the subclass returns no activity class.
	 */
	public void alertPhone(Context context) {
		if (getSoundAlarmActivityClass() != null) {
			Intent intent = new Intent(context, getSoundAlarmActivityClass());

			//if we are not in an activity, we need to add these flags to start new task
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			//reuse the running instance if it is already at the top
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Marks the alarm as started by an SMS command.
			intent.putExtra("com.renratro.android.extra.sms.invoked", true);
			context.startActivity(intent);
		}
	}

	protected abstract Class<?> getSoundAlarmActivityClass();

}
