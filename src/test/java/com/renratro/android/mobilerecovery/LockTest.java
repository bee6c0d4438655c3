package com.renratro.android.mobilerecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.server.Server;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class LockTest extends PhoneTestCase
{
    private static final String SENDER = "5551234";

    @Test
    public void lockShowsTheLockScreenAndThePinUnlocks()
    {
        setUpPhone();
        device.sms(SENDER, "lock:" + token());
        assertScreen("LockScreenActivity");
        assertTrue(text("lock_screen_message_1").contains(EMAIL));
        assertEquals(AppConstants.STATE_LOCK, prefs.getAppState() & AppConstants.STATE_LOCK);
        assertEquals("lock success lock=on", lastAck());

        device.type("lock_screen_pin", PIN);
        device.click("lock_screen_ok");
        assertScreen("MainMenuActivity");
        assertEquals(0, prefs.getAppState() & AppConstants.STATE_LOCK);
        assertEquals("lock success lock=off", lastAck());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            assertNotEquals(AppConstants.ALARM_LOCK, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void emailChangedOnTheServerReachesTheLockScreen()
    {
        setUpPhone();
        device.sms(SENDER, "lock:" + token());
        server.setProperty(EMAIL, "email", "owner@example.com");
        device.sms(SENDER, "checkin:" + token());
        assertTrue(text("lock_screen_message_1"), text("lock_screen_message_1").contains("owner@example.com"));
    }

    @Test
    public void wrongAndBlankPinShowTheMessageAndStayLocked()
    {
        setUpPhone();
        device.sms(SENDER, "lock:" + token());
        for (String pin : new String[] {"9999", ""})
        {
            int toasts = ShadowToast.shownToastCount();
            device.type("lock_screen_pin", pin);
            device.click("lock_screen_ok");
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.lock_screen_invalid_login), ShadowToast.getTextOfLatestToast());
            assertScreen("LockScreenActivity");
            assertEquals(AppConstants.STATE_LOCK, prefs.getAppState() & AppConstants.STATE_LOCK);
        }
        assertEquals("lock success lock=on", lastAck());
    }

    @Test
    public void lockComesBackAfterBoot()
    {
        setUpPhone();
        device.sms(SENDER, "lock:" + token());
        device.boot();
        assertScreen("LockScreenActivity");
        assertEquals(AppConstants.STATE_LOCK, prefs.getAppState() & AppConstants.STATE_LOCK);
    }

    @Test
    public void keyguardDisabledForTheLockIsEnabledAgainWhenTheLockServiceEnds()
    {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        setUpPhone();
        device.sms(SENDER, "lock:" + token());
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        device.type("lock_screen_pin", PIN);
        device.click("lock_screen_ok");
        device.off();
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void soundAlarmSoundsUntilStopped()
    {
        setUpPhone();
        device.sms(SENDER, "soundalert:" + token());
        assertScreen("SoundAlarmActivity");
        assertEquals(AppConstants.STATE_ALARM, prefs.getAppState() & AppConstants.STATE_ALARM);
        assertEquals("soundalert success alarm=on", lastAck());

        device.click("soundalarm_stop");
        assertScreen("MainMenuActivity");
        assertEquals(0, prefs.getAppState() & AppConstants.STATE_ALARM);
        assertEquals("soundalert success alarm=off", lastAck());
    }

    /** The last ack the server received: operation, status and content. */
    private String lastAck()
    {
        List<Server.Ack> acks = server.account(EMAIL).acks();
        Server.Ack ack = acks.get(acks.size() - 1);
        return ack.type() + " " + ack.subject() + " " + ack.content();
    }
}
