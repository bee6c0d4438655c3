package com.renratro.android.mobilerecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropertySyncTest extends PhoneTestCase
{
    private static final String SENDER = "5551234";

    @Test
    public void valuesChangedOnTheServerReachThePrefs()
    {
        setUpPhone();
        server.setProperty(EMAIL, "LOCATIONCHECK_ON", "1");
        server.setProperty(EMAIL, "GPS_INTERVAL", "30");
        device.sms(SENDER, "checkin:" + token());
        assertEquals("0", server.account(EMAIL).properties().get("LOCATIONCHECK_ON"));
        assertEquals("15", server.account(EMAIL).properties().get("GPS_INTERVAL"));
        assertTrue(prefs.getLocationEnable());
        assertEquals(30, prefs.getGPSUserBackupTime());
        assertNotNull(prefs.getNextLocationTime());
    }

    @Test
    public void failedSyncIsRetriedByItsAlarmOnceTheServerAnswers()
    {
        server.failNextPropertyExchange("property-exchange-sync", "Server busy", null);
        setUpPhone();
        assertTrue(server.account(EMAIL).properties().isEmpty());
        device.waitMinutes(60);
        assertEquals("1", server.account(EMAIL).properties().get("INSTALLED_USER"));
        assertEquals("0", server.account(EMAIL).properties().get("CURRENT_LOCKSTATUS"));
    }

    @Test
    public void serverErrorWithOperation1SendsTheNextLaunchToFirstTimeSetup()
    {
        setUpPhone();
        server.failNextPropertyExchange("property-exchange-sync", "Account closed", "1");
        device.sms(SENDER, "checkin:" + token());
        assertFalse(prefs.getSetupComplete());
        device.launch();
        assertScreen("ApplicationFlowActivity");
    }

    @Test
    public void bootReArmsTheLocationAlarms()
    {
        setUpPhone();
        device.click("mainmenu_gps_button");
        device.pick("gps_backup_enable_value", 0);
        device.click("gps_save");
        device.boot();
        device.fix(40.8, -73.9);
        device.waitMinutes(61);
        assertTrue(server.account(EMAIL).locations().toString(), server.account(EMAIL).locations().contains("40.8,-73.9"));
    }
}
