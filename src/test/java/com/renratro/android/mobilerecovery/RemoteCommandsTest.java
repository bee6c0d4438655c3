package com.renratro.android.mobilerecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renratro.android.common.util.SmsUtil;
import com.renratro.android.host.SmsProvider;
import com.renratro.android.server.Server;

import java.util.List;

import org.junit.Test;

public class RemoteCommandsTest extends PhoneTestCase
{
    private static final String SENDER = "5551234";

    @Test
    public void commandWithTheTokenRunsAndDeletesTheSendersTextsOthersStayInTheInbox() throws Exception
    {
        setUpPhone();
        int before = server.lines().size();
        device.sms(SENDER, "lock:wrong");
        device.sms(SENDER, "lock");
        assertEquals(before, server.lines().size());
        assertScreen("MainMenuActivity");
        assertTrue(SmsUtil.retrieveSmsQueue(app).isEmpty());
        assertEquals(List.of(SENDER + ": lock:wrong", SENDER + ": lock"), SmsProvider.inbox(app));

        device.sms(SENDER, "checkin:" + token());
        List<String> lines = server.lines().subList(before, server.lines().size());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("server: property-exchange-sync " + EMAIL));
        assertTrue(SmsProvider.inbox(app).isEmpty());
    }

    @Test
    public void pushRegistrationStoresItsIdAndChecksIn()
    {
        setUpPhone();
        device.push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
        assertEquals("reg-42", prefs.getC2DMHandshakeToken());
        assertEquals("reg-42", server.account(EMAIL).properties().get("HandshakeToken"));
    }

    @Test
    public void ackKeptWhileServerIsUnreachableIsSentByTheRetryAlarm() throws Exception
    {
        setUpPhone();
        server.stop();
        device.sms(SENDER, "delete:" + token());
        assertEquals("wipe", SmsUtil.retrieveAckQueue(app).peek().operation);

        server = Server.start(Server.DEFAULT_PORT);
        device.waitMinutes(2);
        assertEquals("wipe", server.account(EMAIL).acks().get(0).type());
        assertTrue(SmsUtil.retrieveAckQueue(app).isEmpty());
    }
}
