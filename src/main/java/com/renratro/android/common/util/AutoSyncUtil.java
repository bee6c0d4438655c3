package com.renratro.android.common.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AutoSyncUtil {
    private static final Logger s_logger = LoggerFactory.getLogger(AutoSyncUtil.class);

    public static void setPropertyExchangeSync(Context context, int minutes,
            Class<?> brClass, boolean exchangeSettingsOnly) {
        // Minutes become milliseconds for both the first delay and the repeat interval, e.g. 15
        // gives 900000.
        long time = minutes * 60 * 1000;
        Intent intent = new Intent("com.renratro.android.alarm.property.exchange.sync", null, context, brClass);
        intent.putExtra("com.renratro.android.extra.property.exchange.only", exchangeSettingsOnly);
        // The same action, context and class must be used when cancelling, since matching ignores
        // extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one interval from now, not immediately.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, pendingIntent);
    }
    
    public static void cancelPropertyExchangeSync(Context context, Class<?> brClass) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.renratro.android.alarm.property.exchange.sync", null, context, brClass);
        // Cancelling uses an identical intent so it targets the alarm set in
        // setPropertyExchangeSync.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }
}
