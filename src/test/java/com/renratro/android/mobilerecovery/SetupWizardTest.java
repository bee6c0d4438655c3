package com.renratro.android.mobilerecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SetupWizardTest extends PhoneTestCase
{
    @Test
    public void setupGoesFromTheSplashToTheMainMenuAndProvisions()
    {
        setUpPhone();
        assertTrue(server.lines().toString(),
                server.lines().stream().anyMatch(line -> line.startsWith("server: provision " + EMAIL + " new account, email " + EMAIL + ", authenticated")));
        assertEquals(PIN, server.account(EMAIL).pin());
        assertEquals(EMAIL, prefs.getEmail());
        assertEquals(PIN, prefs.getPassword());
        assertEquals(token(), prefs.getHandshakeToken());
        assertTrue(prefs.getSetupComplete());
        device.launch();
        assertScreen("MainMenuActivity");
    }

    @Test
    public void pinChecksShowTheirMessageAndStay()
    {
        device.launch();
        device.click("6004");
        device.type("choose_pin_email_value", "me@example");
        device.type("choose_pin_pin_value", PIN);
        device.type("choose_pin_confirm_value", PIN);
        device.click("choose_pin_ok");
        assertTrue(printed().endsWith("toast: " + app.getString(R.string.STRING_EMAIL_WARNING) + "\n"));
        assertScreen("ChoosePinActivity");

        device.type("choose_pin_email_value", EMAIL);
        device.type("choose_pin_pin_value", "123");
        device.type("choose_pin_confirm_value", "123");
        device.click("choose_pin_ok");
        assertTrue(printed().endsWith("toast: " + app.getString(R.string.STRING_PIN_WARNING) + "\n"));
        assertScreen("ChoosePinActivity");

        device.type("choose_pin_pin_value", PIN);
        device.type("choose_pin_confirm_value", "1235");
        device.click("choose_pin_ok");
        assertTrue(printed().endsWith("toast: " + app.getString(R.string.STRING_PIN_CONFIRM_WARNING) + "\n"));
        assertScreen("ChoosePinActivity");
        assertFalse(server.lines().toString().contains("provision"));
    }

    @Test
    public void provisionRefusedShowsTheServerMessage()
    {
        server.provision(EMAIL, "9999");
        provision();
        assertTrue(server.lines().contains("server: provision " + EMAIL + " existing account, email " + EMAIL + ", wrong PIN"));
        assertTrue(printed(), printed().contains("toast: Wrong PIN\n"));
        assertScreen("ChoosePinActivity");
        assertFalse(prefs.getSetupComplete());
    }
}
