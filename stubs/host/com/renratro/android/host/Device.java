/*
 * Stand-in for the phone that hosts the app (Robolectric is the device): it does the host's part
 * and no more. It taps the launcher icon, starts the activities and services the app asks for,
 * delivers activity results, keeps the activity stack, and prints the screen in front, toasts and
 * dialogs after each step.
 */
package com.renratro.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class Device
{
    private static final String PACKAGE = "com.renratro.android.mobilerecovery";
    /** The phone's own number. */
    public static final String NUMBER = "5550100";
    /** How long a step waits at most for each thread the app starts in it (ms). */
    private static final long THREAD_WAIT = 2000;
    private static final ComponentName HOME = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
    private static final ComponentName EMERGENCY_DIALER = new ComponentName("com.android.phone", "com.android.phone.EmergencyDialer");

    private final Application m_app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Integer> m_requestCodes = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> m_services = new HashMap<>();
    private final AtomicInteger m_pending = new AtomicInteger();
    private final ExecutorService m_background = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private final PrintStream m_out;
    private int m_toastsSeen;
    /** The task in front, as the activity manager reports it. */
    private final ActivityManager.RunningTaskInfo m_task = new ActivityManager.RunningTaskInfo();

    public Device(PrintStream out)
    {
        m_out = out;
        shadowOf((TelephonyManager) m_app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(NUMBER);
        m_task.topActivity = HOME;
        shadowOf((ActivityManager) m_app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(m_task));
        shadowOf(m_app.getPackageManager()).addActivityIfNotPresent(EMERGENCY_DIALER);
        shadowOf(m_app.getPackageManager()).addIntentFilterForActivity(EMERGENCY_DIALER, new IntentFilter("com.android.phone.EmergencyDialer.DIAL"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            m_pending.incrementAndGet();
            m_background.execute(() -> {
                try
                {
                    task.run();
                }
                finally
                {
                    m_pending.decrementAndGet();
                }
            });
        });
    }

    /** Taps the launcher icon. */
    public void launch()
    {
        Intent intent = m_app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        if (intent == null)
        {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
            ResolveInfo info = m_app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(PACKAGE, info.activityInfo.name);
        }
        Intent launcher = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        onMain(() -> startActivity(launcher, -1));
        settle();
    }

    /** Starts an app activity by class name, as another app's explicit intent would. */
    public void open(String className)
    {
        String name = className.contains(".") ? className : PACKAGE + ".activity." + className;
        onMain(() -> startActivity(new Intent().setClassName(PACKAGE, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1));
        settle();
    }

    public void click(String id)
    {
        onMain(() -> find(id).performClick());
        settle();
    }

    public void type(String id, String text)
    {
        onMain(() -> ((TextView) find(id)).setText(text));
        settle();
    }

    public void back()
    {
        onMain(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                dialog.onBackPressed();
            else if (top() != null)
                top().onBackPressed();
        });
        settle();
    }

    /** A text message arrives from the given number (GSM PDU, body in UCS2), as the radio delivers it. */
    public void sms(String from, String body)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2)
            pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[] {0x62, 0x21, 0x41, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
        onMain(() -> m_app.sendOrderedBroadcast(intent, null));
        settle();
    }

    /** A push message arrives: extras as the push service delivers them, to the app's category. */
    public void push(String action, String key, String value)
    {
        Intent intent = new Intent(action).addCategory(PACKAGE).putExtra(key, value);
        onMain(() -> m_app.sendBroadcast(intent));
        settle();
    }

    /** Time passes a minute at a time; the alarms due go off. */
    public void waitMinutes(int minutes)
    {
        for (int i = 0; i < minutes; i++)
        {
            onMain(this::toDeviceClock);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            onMain(() -> {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
                {
                    boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
                    if (alarm.triggerAtTime <= (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis()))
                        alarms.fireAlarm(alarm);
                }
            });
            settle(false);
        }
        settle();
    }

    /**
     * The app sets its RTC alarms by the machine's clock, which waiting does not move: each is set
     * again on the device's clock, as far ahead as it was.
     */
    private void toDeviceClock()
    {
        AlarmManager manager = (AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms())
        {
            if (alarm.operation == null || (alarm.type != AlarmManager.RTC && alarm.type != AlarmManager.RTC_WAKEUP))
                continue;
            long at = SystemClock.elapsedRealtime() + Math.max(0, alarm.triggerAtTime - System.currentTimeMillis());
            if (alarm.interval > 0)
                manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, alarm.interval, alarm.operation);
            else
                manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, alarm.operation);
        }
    }

    /** The phone restarts: it turns off, and BOOT_COMPLETED goes out. */
    public void boot()
    {
        off();
        onMain(() -> m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        settle();
    }

    /** The phone turns off: screens and services end, and alarms are gone. */
    public void off()
    {
        onMain(() -> {
            while (!m_stack.isEmpty())
                destroy(m_stack.remove(m_stack.size() - 1));
            for (ServiceController<? extends Service> service : m_services.values())
                service.destroy();
            m_services.clear();
            shadowOf(m_app).clearStartedServices();
            shadowOf(m_app).clearNextStartedActivities();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
                ((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        });
    }

    /** A key is pressed and let go, by its KeyEvent name without KEYCODE_ (BACK, VOLUME_DOWN, MENU…). */
    public void key(String name)
    {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        onMain(() -> {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        });
        settle();
    }

    /** The phone is turned: the screen in front, once up and laid out, gets the other orientation and is made again unless it takes the change itself. */
    public void rotate()
    {
        onMain(this::startActivities);
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        onMain(() -> {
            ActivityController<? extends Activity> front = m_stack.get(m_stack.size() - 1);
            Configuration config = new Configuration(front.get().getResources().getConfiguration());
            config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            front.configurationChange(config).visible();
        });
        settle();
    }

    /** Picks item N of a spinner. */
    public void pick(String id, int position)
    {
        onMain(() -> ((AdapterView<?>) find(id)).setSelection(position));
        settle();
    }

    /** The device reports where it is, from GPS and the network alike. */
    public void fix(double latitude, double longitude)
    {
        onMain(() -> {
            LocationManager manager = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            {
                shadowOf(manager).setProviderEnabled(provider, true);
                Location location = new Location(provider);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setAccuracy(10);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(manager).simulateLocation(location);
            }
        });
        settle();
    }

    public Activity top()
    {
        return m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1).get();
    }

    /** Finds a view by its resource name, or by number, in the dialog in front or else the top activity. */
    public View find(String id)
    {
        int number = id.matches("\\d+") ? Integer.parseInt(id) : m_app.getResources().getIdentifier(id, "id", PACKAGE);
        if (number == 0)
            number = m_app.getResources().getIdentifier(id, "id", "android");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = null;
        if (dialog != null && dialog.isShowing())
            view = dialog.findViewById(number);
        if (view == null && top() != null)
            view = top().findViewById(number);
        if (view == null)
            throw new IllegalArgumentException("no view " + id + " on " + describeTop());
        return view;
    }

    /** Runs on the phone's main thread, which runs on its own as a device's does; waits for it. */
    public void onMain(Runnable work)
    {
        RuntimeException[] failure = new RuntimeException[1];
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).postSync(() -> {
            try
            {
                work.run();
            }
            catch (RuntimeException e)
            {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Runs what the app has started until nothing more is going on, then prints the screen. */
    public void settle()
    {
        settle(true);
    }

    private void settle(boolean print)
    {
        int quiet = 0;
        Map<Thread, Long> threads = new HashMap<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            threads.put(thread, 0L);
        for (int round = 0; round < 3000 && quiet < 3; round++)
        {
            boolean[] busy = new boolean[1];
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                if (!shadowOf(looper).isIdle())
                {
                    shadowOf(looper).idle();
                    busy[0] = true;
                }
            }
            onMain(() -> {
                busy[0] |= startActivities() | startServices() | finishActivities();
                m_task.topActivity = top() == null ? HOME : top().getComponentName();
            });
            busy[0] |= m_pending.get() > 0 || threadsWorking(threads);
            quiet = busy[0] ? 0 : quiet + 1;
            sleep(busy[0] ? 5 : 20);
        }
        if (print)
            onMain(this::print);
    }

    /** Whether a thread the app started in this step runs, for up to THREAD_WAIT after it is first seen (a looper's thread only waits for work). */
    private static boolean threadsWorking(Map<Thread, Long> threads)
    {
        long now = System.currentTimeMillis();
        boolean any = false;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!thread.isDaemon() && !(thread instanceof HandlerThread))
                any |= now - threads.computeIfAbsent(thread, t -> now) < THREAD_WAIT;
        return any;
    }

    private boolean startActivities()
    {
        List<IntentForResult> started = new ArrayList<>();
        IntentForResult next;
        while ((next = shadowOf(m_app).getNextStartedActivityForResult()) != null)
            started.add(next);
        shadowOf(m_app).clearNextStartedActivities();
        Collections.reverse(started);
        for (IntentForResult each : started)
            startActivity(each.intent, each.requestCode);
        return !started.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, int requestCode)
    {
        ComponentName component = intent.getComponent();
        if (component == null)
        {
            ResolveInfo info = m_app.getPackageManager().resolveActivity(intent, 0);
            if (info == null)
            {
                m_out.println("(no activity for " + intent + ")");
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!PACKAGE.equals(component.getPackageName()))
        {
            m_out.println("(outside the app: " + intent + ")");
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) load(component.getClassName());
        int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        try
        {
            launchMode = m_app.getPackageManager().getActivityInfo(component, 0).launchMode;
        }
        catch (Exception e)
        {
            // not declared: Robolectric refuses it below
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        for (int i = m_stack.size() - 1; i >= 0; i--)
        {
            ActivityController<? extends Activity> running = m_stack.get(i);
            boolean isTop = i == m_stack.size() - 1;
            if (running.get().getClass() == type && ((singleTop && isTop) || launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK))
            {
                while (m_stack.size() - 1 > i)
                    destroy(m_stack.remove(m_stack.size() - 1));
                running.newIntent(intent);
                running.resume();
                return;
            }
        }
        if (!m_stack.isEmpty())
            m_stack.get(m_stack.size() - 1).pause().stop();
        intent.setComponent(component);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        m_stack.add(controller);
        m_requestCodes.put(controller, requestCode);
    }

    private boolean finishActivities()
    {
        boolean any = false;
        for (int i = m_stack.size() - 1; i >= 0; i--)
        {
            ActivityController<? extends Activity> controller = m_stack.get(i);
            if (!controller.get().isFinishing())
                continue;
            any = true;
            boolean wasTop = i == m_stack.size() - 1;
            m_stack.remove(i);
            destroy(controller);
            int requestCode = m_requestCodes.remove(controller);
            if (i > 0 && requestCode >= 0)
            {
                Activity caller = m_stack.get(i - 1).get();
                shadowOf(caller).callOnActivityResult(requestCode, shadowOf(controller.get()).getResultCode(),
                        shadowOf(controller.get()).getResultIntent());
            }
            if (wasTop && !m_stack.isEmpty())
                m_stack.get(m_stack.size() - 1).restart().resume();
        }
        return any;
    }

    private void destroy(ActivityController<? extends Activity> controller)
    {
        try
        {
            controller.pause().stop().destroy();
        }
        catch (RuntimeException e)
        {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean startServices()
    {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(m_app).getNextStartedService()) != null)
        {
            any = true;
            ComponentName component = intent.getComponent();
            if (component == null)
            {
                ResolveInfo info = m_app.getPackageManager().resolveService(intent, 0);
                if (info == null)
                {
                    m_out.println("(no service for " + intent + ")");
                    continue;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            Class<? extends Service> type = (Class<? extends Service>) load(component.getClassName());
            ServiceController<? extends Service> controller = m_services.get(type);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf())
            {
                controller = Robolectric.buildService(type, intent).create();
                m_services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        return any;
    }

    private Class<?> load(String name)
    {
        try
        {
            return Class.forName(name, true, m_app.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen in front: activity, visible texts and the ids of its controls, new toasts, a dialog. */
    public void print()
    {
        m_out.println("screen: " + describeTop());
        if (top() != null)
            printViews(top().getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            m_out.println("  dialog:");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        List<Toast> toasts = shadowOf(m_app).getShownToasts();
        for (; m_toastsSeen < toasts.size(); m_toastsSeen++)
            m_out.println("toast: " + toastText(toasts.get(m_toastsSeen)));
    }

    private static String toastText(Toast toast)
    {
        View view = toast.getView();
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (((ViewGroup) view).getChildAt(i) instanceof TextView)
                    return ((TextView) ((ViewGroup) view).getChildAt(i)).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    public String describeTop()
    {
        return top() == null ? "(home)" : top().getClass().getSimpleName();
    }

    private void printViews(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            String id = idName(view);
            if (view instanceof EditText || view.isClickable() && id != null)
                m_out.println(indent + "[" + id + "] " + text);
            else if (text != null && text.length() > 0)
                m_out.println(indent + text);
        }
        else if (view.isClickable() && idName(view) != null)
            m_out.println(indent + "[" + idName(view) + "]");
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printViews(group.getChildAt(i), indent);
        }
    }

    private String idName(View view)
    {
        int id = view.getId();
        if (id == View.NO_ID)
            return null;
        if (id >>> 24 != 0x7f && id >>> 24 != 0x01)
            return String.valueOf(id);
        try
        {
            return m_app.getResources().getResourceEntryName(id);
        }
        catch (RuntimeException e)
        {
            return String.valueOf(id);
        }
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
