package com.renratro.android.alarm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.util.SmsUtil;
import com.renratro.android.exception.QueueException;
import com.renratro.android.util.ExceptionUtil;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * An Activity class for sounding an alarm on the phone.
 */
public abstract class BaseSoundAlarmActivity extends Activity
{
	private static final String TAG = BaseSoundAlarmActivity.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseSoundAlarmActivity.class);

	private MediaPlayer f_mediaPlayer;
	private Timer f_timer;
	// Set once the sound is stopped, so a sound thread that starts late plays nothing
	private boolean f_stopped;
	private AudioManager f_audioManager;
	protected AppPrefs mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(getLayout());

			f_audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			mPref = new AppPrefs(BaseSoundAlarmActivity.this);
			// Set before the sound starts. wrapUp clears it again.
			mPref.addAppState(AppConstants.STATE_ALARM);

			// Sound starts off the UI thread. A failure there is reported as an ack, not thrown.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						startSound();
					}
					catch(Throwable t){
						queueAck("failure", "Failed to start sound: " + ExceptionUtil.getStackTraceAsString(t));
					}
				}
			});

			t.start();

			getStopButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					wrapUp();
				}
			});


		}
		catch(Throwable t) {
			queueAck("failure", "Failed to invoke OnCreate(): " + ExceptionUtil.getStackTraceAsString(t));
			finish();
		}
	}

	/**
	 * With FLAG_ACTIVITY_SINGLE_TOP, a repeat request arrives here. It is acknowledged without
	 * restarting the sound.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		s_logger.info("SoundAlarmActivity is already running. Sending an ack to the server that this operation was successful");
		queueAck("success", "Activity already running");
	}

	@Override
	protected void onDestroy() {
		// A screen made again on rotation sounds its own alarm, so this one's player and timer go
		stopSound();
		super.onDestroy();
	}

	/**
	 * Stops the alarm on volume change
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			wrapUp();
		}
		// Returning true for every key, without calling super, consumes it, so the back key does
		// not close the alarm.
		return true;

	}

	private synchronized void startSound()
	{
		if (f_stopped)
		{
			return;
		}
		String status = "success";
		String content = "alarm=on";

		// create returns null when the player cannot be built. The ack then reports failure, but
		// the timeout below is still scheduled.
		f_mediaPlayer = MediaPlayer.create(BaseSoundAlarmActivity.this, getSoundId());
		if (f_mediaPlayer != null)
		{
			f_mediaPlayer.setLooping(true);
			f_mediaPlayer.setVolume(100.0f, 100.0f);
			// Forces normal ringer mode and maximum music volume so the alarm is heard even on a
			// silenced phone. Flag 0 shows no volume UI.
			int maxVolume = f_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			f_audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			f_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
			f_mediaPlayer.start();
		}
		else
		{
			s_logger.warn("Failed to create media player");
			content = "Failed to create media player";
			status = "failure";
		}

		queueAck(status, content);

		f_timer = new Timer();

		AppPrefs pref = new AppPrefs(getApplicationContext());

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				wrapUp();
			}
		};
		// Ends the alarm automatically after the configured maximum, in milliseconds.
		f_timer.schedule(timerTask, pref.getMaxAlarmTimeout());
	}

	private synchronized void stopSound()
	{
		s_logger.info("Stop Sound..");
		f_stopped = true;

		if (f_mediaPlayer != null)
		{
			f_mediaPlayer.stop();
			f_mediaPlayer.release();
			// Cleared so a second stopSound call skips the player. wrapUp can be reached from the
			// button, a volume key and the timer.
			f_mediaPlayer = null;
		}

		if (f_timer != null)
		{
			// Cancelling keeps a pending timeout from calling wrapUp a second time.
			f_timer.cancel();
		}
	}

	/**
	 * Order: acknowledge "alarm=off", silence the sound, open the follow-up screen, clear the
	 * alarm state, record the event, then finish.
	 */
	private void wrapUp()
	{
		queueAck("success", "alarm=off");
		stopSound();

		if (getFinishedActivity() != null)
		{
			Intent next = new Intent(this, getFinishedActivity());

			if(getFinishedActivityMessage() != null) {
				next.putExtra("com.renratro.android.extra.message.message", getFinishedActivityMessage());
			}

			if(getFinishedActivityTitle() != null){
				next.putExtra("com.renratro.android.extra.title.message", getFinishedActivityTitle());
			}

			startActivity(next);
		}

		mPref.removeAppState(AppConstants.STATE_ALARM);

		if(storingRecentEventsEnabled()) {
			mPref.setLastRecoveryEvent(getAlarmRecentEventString());
		}

		finish();
	}

	/**
	 * Queue failures are logged only, so calls from catch blocks cannot throw again.
	 */
	protected void queueAck(String status, String content) {
		//Queue ACK
		try {
			SmsUtil.queueAck(getApplicationContext(), "soundalert", status, content);
		} catch (QueueException e) {
			s_logger.error("Failed to queue ack", e);
		}
	}

	/**
	 * @return the layout resource id for this activity
	 */
	protected abstract int getLayout();

	/**
	 * @return the button that stops the alarm
	 */
	protected abstract Button getStopButton();

	/**
	 * @return the id of the resource to be used as the alarm sound
	 */
	protected abstract int getSoundId();

	/**
	 * @return the activity to use once the stop button has been pressed to let
	 *         the user know what to do next
	 */
	protected abstract Class<?> getFinishedActivity();

	/**
	 * @return text to be used to display in the Finished Activity
	 */
	protected abstract String getFinishedActivityMessage();

	/**
	 * @return text to be used to display as the Finished Activity title
	 */
	protected abstract String getFinishedActivityTitle();

	protected abstract Class<?> getSmsAckService();

	protected abstract boolean storingRecentEventsEnabled();

	protected abstract String getAlarmRecentEventString();

}
