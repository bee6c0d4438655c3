package com.renratro.android.mobilerecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renratro.android.host.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends PhoneTestCase
{
    private static final String NEW_PIN = "5678";

    @Test
    public void mainMenuOpensTheScreensUnderIt()
    {
        setUpPhone();
        device.click("mainmenu_gps_button");
        assertScreen("GPSSettingsActivity");
        device.back();

        device.click("mainmenu_settings");
        assertScreen("SettingsActivity");
        device.click("settings_account_info");
        assertScreen("AccountInfoActivity");
        assertEquals(app.getString(R.string.STRING_PHNO, Device.NUMBER), text("accountinfo_phonenumber"));
        assertEquals(app.getString(R.string.STRING_EMAIL, EMAIL), text("accountinfo_email"));
        device.back();
        device.click("settings_gps_interval");
        assertScreen("GPSSettingsActivity");
        device.back();
        device.click("settings_change_pin");
        assertScreen("ChangePinActivity");
        device.back();
        device.click("settings_setup_help");
        assertScreen("SettingsHelpActivity");
        device.back();
        device.back();

        assertScreen("MainMenuActivity");
        device.click("button_help");
        assertScreen("HelpActivity");
        device.back();
        device.click("button_about");
        assertScreen("AboutActivity");
        assertEquals(app.getString(R.string.STRING_VERSION) + " 1.0", text("textview_version"));
        device.click("textview_about_url");
        assertTrue(printed(), printed().contains("act=android.intent.action.VIEW dat=http://www.example.com/"));
    }

    @Test
    public void changePinChecksItsFieldsThenChangesThePin()
    {
        setUpPhone();
        device.click("mainmenu_settings");
        device.click("settings_change_pin");

        save("", NEW_PIN, NEW_PIN);
        assertEquals(app.getString(R.string.STRING_PIN_WARNING), ShadowToast.getTextOfLatestToast());
        save(PIN, PIN, PIN);
        assertEquals(app.getString(R.string.PIN_SAME), ShadowToast.getTextOfLatestToast());
        save(PIN, "12", "12");
        assertEquals(app.getString(R.string.STRING_PIN_WARNING), ShadowToast.getTextOfLatestToast());
        save(PIN, NEW_PIN, "8765");
        assertEquals(app.getString(R.string.STRING_PIN_CONFIRM_WARNING), ShadowToast.getTextOfLatestToast());
        assertScreen("ChangePinActivity");
        assertFalse(server.lines().toString(), server.lines().toString().contains("password-change"));

        save(PIN, NEW_PIN, NEW_PIN);
        assertScreen("ChangePinSuccessActivity");
        assertTrue(server.lines().contains("server: password-change " + EMAIL + " PIN changed"));
        assertEquals(NEW_PIN, server.account(EMAIL).pin());
        assertEquals(NEW_PIN, prefs.getPassword());
    }

    @Test
    public void changePinWithAWrongOldPinShowsTheServersRefusal()
    {
        setUpPhone();
        device.click("mainmenu_settings");
        device.click("settings_change_pin");

        save("9999", NEW_PIN, NEW_PIN);
        assertTrue(server.lines().contains("server: password-change " + EMAIL + " refused: Wrong PIN"));
        assertScreen("ErrorScreenActivity");
        assertEquals("Wrong PIN", text("textview_error_message"));
        assertEquals(PIN, prefs.getPassword());
        assertEquals(PIN, server.account(EMAIL).pin());
    }

    private void save(String oldPin, String newPin, String confirmPin)
    {
        device.type("change_pin_oldpin_value", oldPin);
        device.type("change_pin_newpin_value", newPin);
        device.type("change_pin_confirmpin_value", confirmPin);
        device.click("change_pin_save");
    }
}
