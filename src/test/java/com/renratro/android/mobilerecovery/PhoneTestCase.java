package com.renratro.android.mobilerecovery;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.host.ContactsProvider;
import com.renratro.android.host.Device;
import com.renratro.android.host.SmsProvider;
import com.renratro.android.server.Server;
import com.renratro.android.util.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** The app on the host phone, with the server stand-in on loopback, as ./run joins them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class PhoneTestCase
{
    protected static final String EMAIL = "me@example.com";
    protected static final String PIN = "1234";

    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected Server server;
    protected Device device;
    protected Application app;
    protected AppPrefs prefs;

    @Before
    public void startPhone() throws Exception
    {
        server = Server.start(Server.DEFAULT_PORT);
        ContactsProvider.register();
        device = new Device(new PrintStream(output, true));
        app = RuntimeEnvironment.getApplication();
        SmsProvider.register(app);
        prefs = new AppPrefs(app);
    }

    /** The phone ends its life off, so nothing it ran stays in front for the next test. */
    @After
    public void stopPhone()
    {
        device.off();
        if (server != null)
            server.stop();
    }

    /** First launch through the setup wizard to the main menu. */
    protected void setUpPhone()
    {
        provision();
        device.click("backup_confirmation_yes");
        device.click("backup_assistant_ok");
        assertScreen("MainMenuActivity");
    }

    /** First launch through the wizard's screens up to provision, with EMAIL and PIN. */
    protected void provision()
    {
        device.launch();
        device.click("6004");
        device.type("choose_pin_email_value", EMAIL);
        device.type("choose_pin_pin_value", PIN);
        device.type("choose_pin_confirm_value", PIN);
        device.click("choose_pin_ok");
        device.type("security_question_answer_value", "Rex");
        device.click("security_question_ok");
    }

    /** The token remote commands carry. */
    protected static String token()
    {
        return Md5Util.generateMd5HashString((AppConstants.SECURESMS_SALT + EMAIL).getBytes());
    }

    protected void assertScreen(String activity)
    {
        assertEquals(output.toString(), activity, device.describeTop());
    }

    protected String text(String id)
    {
        String[] text = new String[1];
        device.onMain(() -> text[0] = ((TextView) device.find(id)).getText().toString());
        return text[0];
    }

    /** What the phone has printed so far: screens, toasts and dialogs. */
    protected String printed()
    {
        return output.toString();
    }
}
