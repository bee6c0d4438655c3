package com.renratro.android.mobilerecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.host.ContactsProvider;
import com.renratro.android.server.Server;

import java.util.List;

import org.junit.Test;

public class WipeTest extends PhoneTestCase
{
    private static final String SENDER = "5551234";

    @Test
    public void wipeLocksAndDeletesContactsAndUnlockRestoresThem()
    {
        setUpPhone();
        ContactsProvider.addContact(app, "Ann Lee");
        ContactsProvider.addContact(app, "Bob Ray");
        ContentResolver.setMasterSyncAutomatically(true);

        device.sms(SENDER, "wipe:" + token());
        assertScreen("LockScreenActivity");
        assertEquals(List.of(), ContactsProvider.names(app));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertTrue(server.account(EMAIL).acks().toString(),
                server.account(EMAIL).acks().stream().anyMatch(WipeTest::isWipeSuccess));

        device.type("lock_screen_pin", PIN);
        device.click("lock_screen_ok");
        assertEquals(List.of("Ann Lee", "Bob Ray"), ContactsProvider.names(app));
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals(AppConstants.STATE_NORMAL, prefs.getAppState());
    }

    @Test
    public void deleteRemovesContactsWithoutLocking()
    {
        setUpPhone();
        ContactsProvider.addContact(app, "Ann Lee");
        ContactsProvider.addContact(app, "Bob Ray");

        device.sms(SENDER, "delete:" + token());
        assertScreen("MainMenuActivity");
        assertEquals(List.of(), ContactsProvider.names(app));
        assertEquals(0, prefs.getAppState() & AppConstants.STATE_LOCK);
        assertTrue(server.account(EMAIL).acks().toString(),
                server.account(EMAIL).acks().stream().anyMatch(WipeTest::isWipeSuccess));
    }

    private static boolean isWipeSuccess(Server.Ack ack)
    {
        return ack.type().equals("wipe") && ack.subject().equals("success");
    }
}
