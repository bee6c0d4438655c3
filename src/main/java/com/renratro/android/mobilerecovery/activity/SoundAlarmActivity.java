package com.renratro.android.mobilerecovery.activity;

import android.widget.Button;

import com.renratro.android.alarm.activity.BaseSoundAlarmActivity;
import com.renratro.android.mobilerecovery.R;
import com.renratro.android.mobilerecovery.service.SmsAckService;

/**
 * Sound alarm screen for the soundalert command and for unlocking while the alarm bit is set. No
 * finished screen follows and no recent event is stored, as in LockScreenActivity.
 */
public class SoundAlarmActivity extends BaseSoundAlarmActivity {

	@Override
	protected int getLayout() {
		return R.layout.layout_soundalarm;
	}

	@Override
	protected Button getStopButton() {
		return (Button) findViewById(R.id.soundalarm_stop);
	}

	@Override
	protected int getSoundId() {
		return R.raw.alarm_beep;
	}

	@Override
	protected Class<?> getFinishedActivity() {
		return null;
	}

	@Override
	protected String getFinishedActivityMessage() {
		return null;
	}

	@Override
	protected String getFinishedActivityTitle() {
		return null;
	}

	@Override
	protected Class<?> getSmsAckService() {
		return SmsAckService.class;
	}

	@Override
	protected boolean storingRecentEventsEnabled() {
		return false;
	}

	@Override
	protected String getAlarmRecentEventString() {
		return null;
	}
}
