/*
 * The start of the app for ./run (a stand-in for the phone's host): starts the server stand-in,
 * then plays the steps given in the system property "steps" (one a line) on the Device, in one
 * life of the phone.
 */
package com.renratro.android.host;

import com.renratro.android.server.Server;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Phone
{
    private static final String SENDER = "5551234";

    public static void main(String[] args)
    {
        System.setProperty("steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        Server server = Server.start(Server.DEFAULT_PORT);
        try
        {
            ContactsProvider.register();
            SmsProvider.register(RuntimeEnvironment.getApplication());
            Device device = new Device(System.out);
            for (String step : System.getProperty("steps", "").split("\n"))
            {
                if (step.isEmpty())
                    continue;
                System.out.println("> " + step);
                play(device, step.split(" ", 3));
            }
        }
        finally
        {
            server.stop();
        }
    }

    private static void play(Device device, String[] step)
    {
        switch (step[0])
        {
            case "launch": device.launch(); break;
            case "open": device.open(step[1]); break;
            case "click": device.click(step[1]); break;
            case "type": device.type(step[1], step.length > 2 ? step[2] : ""); break;
            case "back": device.back(); break;
            case "pick": device.pick(step[1], Integer.parseInt(step[2])); break;
            case "key": device.key(step[1]); break;
            case "rotate": device.rotate(); break;
            case "sms": device.sms(SENDER, step[1] + (step.length > 2 ? " " + step[2] : "")); break;
            case "push": device.push("com.google.android.c2dm.intent.RECEIVE", "message", step[1] + (step.length > 2 ? " " + step[2] : "")); break;
            case "wait": device.waitMinutes(Integer.parseInt(step[1])); break;
            case "boot": device.boot(); break;
            case "fix": device.fix(Double.parseDouble(step[1]), Double.parseDouble(step[2])); break;
            case "contact": ContactsProvider.addContact(RuntimeEnvironment.getApplication(), step[1] + (step.length > 2 ? " " + step[2] : "")); break;
            case "contacts": System.out.println("contacts: " + ContactsProvider.names(RuntimeEnvironment.getApplication())); break;
            case "inbox": System.out.println("inbox: " + SmsProvider.inbox(RuntimeEnvironment.getApplication())); break;
            default: throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }
}
