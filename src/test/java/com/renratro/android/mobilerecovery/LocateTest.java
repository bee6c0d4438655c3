package com.renratro.android.mobilerecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.renratro.android.server.Server;

import java.util.List;

import org.junit.Test;

public class LocateTest extends PhoneTestCase
{
    private static final String SENDER = "5551234";

    @Test
    public void remoteLocateUploadsTheFixAndAcknowledgesTheCommand()
    {
        setUpPhone();
        device.sms(SENDER, "gpsrefresh:" + token());
        device.fix(40.7, -74.0);
        assertEquals(List.of("40.7,-74.0"), server.account(EMAIL).locations());
        assertTrue(server.lines().toString(), server.lines().contains("server: sync " + EMAIL + " location 40.7,-74.0 by NBI"));
        Server.Ack ack = server.account(EMAIL).acks().get(0);
        assertEquals("gpsrefresh", ack.type());
        assertEquals("success", ack.subject());
    }

    @Test
    public void periodicFixesAreTakenEveryIntervalAndUploaded()
    {
        setUpPhone();
        enableLocationChecks();
        assertScreen("MainMenuActivity");
        assertEquals(app.getString(R.string.STRING_LAST_LOCATION_INFO_NEVER), text("mainmenu_lastlocationinfo"));
        assertNotEquals(app.getString(R.string.STRING_NEXT_LOCATION_INFO_NEVER), text("mainmenu_nextlocationinfo"));
        device.fix(40.8, -73.9);
        device.waitMinutes(14);
        assertTrue(server.account(EMAIL).locations().isEmpty());
        device.waitMinutes(47);
        assertTrue(server.account(EMAIL).locations().toString(), server.account(EMAIL).locations().contains("40.8,-73.9"));
        assertNotEquals(app.getString(R.string.STRING_LAST_LOCATION_INFO_NEVER), text("mainmenu_lastlocationinfo"));
    }

    @Test
    public void disablingLocationChecksStopsThePeriodicUploads()
    {
        setUpPhone();
        enableLocationChecks();
        assertTrue(prefs.getLocationEnable());
        device.click("mainmenu_settings");
        device.click("settings_gps_interval");
        device.pick("gps_backup_enable_value", 1);
        device.click("gps_save");
        device.back();
        assertScreen("MainMenuActivity");
        assertFalse(prefs.getLocationEnable());
        assertEquals(app.getString(R.string.settings_gps_backup_enable), text("mainmenu_gps_button"));
        device.fix(40.8, -73.9);
        device.waitMinutes(121);
        assertTrue(server.account(EMAIL).locations().isEmpty());
    }

    @Test
    public void serverPropertyToIgnoreNbiTakesTheFixFromAndroidsLocationManager()
    {
        server.setProperty(EMAIL, "gps_ignore_nbi", "true");
        setUpPhone();
        assertTrue(prefs.getGpsIgnoreNbi());
        device.sms(SENDER, "gpsrefresh:" + token());
        device.fix(40.7, -74.0);
        assertTrue(server.lines().toString(), server.lines().contains("server: sync " + EMAIL + " location 40.7,-74.0 by gps"));
        assertEquals("success", server.account(EMAIL).acks().get(0).subject());
    }

    /** GPS settings from the main menu: Enable, every 15 minutes, Save. */
    private void enableLocationChecks()
    {
        device.click("mainmenu_gps_button");
        device.pick("gps_backup_enable_value", 0);
        device.pick("gps_backup_interval_value", 0);
        device.click("gps_save");
    }
}
