package com.renratro.android.backup.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.enums.AutoSyncDayOfMonth;
import com.renratro.android.enums.AutoSyncDayOfWeek;
import com.renratro.android.enums.AutoSyncFrequency;
import com.renratro.android.enums.AutoSyncTimeOfDay;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Schedules the backup alarm. Every overload builds an equal broadcast PendingIntent, so setting
 * replaces the pending alarm and cancelling matches it.
 */
public class BackupAlarmUtil {

	/**
	 * Milliseconds, as used by Calendar and AlarmManager.
	 */
	private static final long MINUTE = 1000L * 60;
	private static final long HOUR = MINUTE * 60;

	private static final Logger s_logger = LoggerFactory.getLogger(BackupAlarmUtil.class);	
    
    private static int getRandomMinuteInHour(Random random) {
        return random.nextInt(60);
    }

    private static int getRandomSecondInMinute(Random random) {
        return random.nextInt(60);
    }

    /**
     * Builds the next alarm at the hour given by hourOfDayLowerBound, with a random minute and
     * second, on the configured day. If that is already past, it moves ahead one interval.
     * Example: DAILY, now 14:30, bound 2, random 17:05 gives today 02:17:05, which is past, so the
     * result is tomorrow 02:17:05.
     */
    private static Date calculateNextAlarmTime(AutoSyncFrequency frequency,
            AutoSyncDayOfMonth dayOfMonth,
            AutoSyncDayOfWeek dayOfWeek,
            AutoSyncTimeOfDay timeOfDay,
            boolean backUpDoneRecently) {
        
        // The random minute and second place the alarm at any point inside the starting hour
        // rather than exactly on it.
        Random random = new Random(System.currentTimeMillis());
        int minute = getRandomMinuteInHour(random);
        int second = getRandomSecondInMinute(random);
        
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        
        // Demands at least an hour of lead time. Example: now 02:10 and candidate 02:40 compares
        // against 03:10, so the candidate is pushed a full interval.
        if (backUpDoneRecently){
           currentTime = cal.getTimeInMillis() + HOUR;
        }

        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MINUTE, minute);
        // HOUR_OF_DAY is the 24-hour field.
        cal.set(Calendar.HOUR_OF_DAY, timeOfDay.hourOfDayLowerBound);
        
        // field to increment if calendar time < current time
        int calendarField;
        int calendarFieldValue;
        
        switch (frequency) {
            case DAILY:
                calendarField = Calendar.DAY_OF_YEAR;
                calendarFieldValue = 1;
                break;
            case WEEKLY:
                // Setting DAY_OF_WEEK stays in the current calendar week, so the result can lie
                // earlier than today. The single advance below covers that case.
                cal.set(Calendar.DAY_OF_WEEK, dayOfWeek.calendarDayOfWeek);
                calendarField = Calendar.WEEK_OF_YEAR;
                calendarFieldValue = 1;
                break;
            case FORTNIGHTLY:
                cal.set(Calendar.DAY_OF_WEEK, dayOfWeek.calendarDayOfWeek);
                calendarField = Calendar.WEEK_OF_YEAR;
                calendarFieldValue = 2;
                break;
            case MONTHLY:
                // Calendar is lenient by default, so a day beyond the month's length rolls into
                // the next month.
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth.numericalDayOfMonth);
                calendarField = Calendar.MONTH;
                calendarFieldValue = 1;
                break;
            default:
                // NEVER lands here, so callers must filter it out first, as setBackupAlarm does.
                throw new RuntimeException("Unexpected frequency: " + frequency);
        }

        // advance by one interval if the computed time is already before currentTime
        long calendarTime = cal.getTimeInMillis();
        if (calendarTime < currentTime)
            cal.add(calendarField, calendarFieldValue);

        return cal.getTime();
    }

    public static void setBackupAlarm(Context context, AutoSyncFrequency frequency,
        AutoSyncDayOfMonth dayOfMonth, AutoSyncDayOfWeek dayOfWeek, AutoSyncTimeOfDay timeOfDay, boolean backUpDoneRecently, Class<?> alarmReceiverClass) {

        s_logger.info("Calculating auto-sync alarm in window: [Frequency: " + frequency + "][DayOfMonth: " + dayOfMonth +
                "][DayOfWeek: " + dayOfWeek +
                "][TimeOfDay: " + timeOfDay + "]");
        
		//Construct an intent that will execute the AlarmReceiver. The
    	//intent will explicitly name our receiver class, and include
    	//our unique action ID.
    	Intent intent = new Intent("com.renratro.android.alarm.sync.contact", null,
    		context, alarmReceiverClass);

    	//Create a PendingIntent that will broadcast our Intent
    	//with request code 0.
    	PendingIntent sender = PendingIntent.getBroadcast(context,
    		0, intent, 0);

    	//Setup the Alarm Service.
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        
        if (frequency != AutoSyncFrequency.NEVER) {
        	Date alarmDate = calculateNextAlarmTime(frequency, dayOfMonth, dayOfWeek, timeOfDay, backUpDoneRecently);

        	s_logger.info("Setting next alarm: " + alarmDate);
        	// RTC_WAKEUP wakes the device at that wall-clock time. Setting the same PendingIntent
        	// again replaces the earlier alarm.
        	alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), sender);
        	// Stored so the sync result screen can display it. The NEVER branch leaves the old
        	// value in place.
        	new AppPrefs(context).setNextSyncTime(alarmDate);
        } else {
        	s_logger.info("Canceling alarm");
        	
        	//If Alarm preference now set to never, then cancel
        	//the current Alarm.
		    alarmManager.cancel(sender);
        }
    }

    /**
     * Arms the alarm at an absolute time in milliseconds since the epoch. No frequency check is
     * made.
     */
    public static void setBackupAlarm(Context context, long alarmTime, Class<?> alarmReceiverClass) {
        //Construct an intent that will execute the AlarmReceiver. The
    	//intent will explicitly name our receiver class, and include
    	//our unique action ID.
    	Intent intent = new Intent("com.renratro.android.alarm.sync.contact", null,
    		context, alarmReceiverClass);

    	//Create a PendingIntent that will broadcast our Intent
    	//with request code 0.
    	PendingIntent sender = PendingIntent.getBroadcast(context,
    		0, intent, 0);

    	//Setup the Alarm Service.
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
    	new AppPrefs(context).setNextSyncTime(new Date(alarmTime));
    }

    public static void setBackupAlarm(Context context, AppPrefs mAppPrefs, Class<?> alarmReceiverClass) {
        setBackupAlarm(context, mAppPrefs.getAutosyncFrequency(), mAppPrefs.getAutosyncDayOfMonth(), 
            mAppPrefs.getAutosyncDayOfWeek(), mAppPrefs.getAutosyncTimeOfDay(), false, alarmReceiverClass);
    }
        
    /**
     * Schedules exactly as setBackupAlarm(Context, AppPrefs, Class) does.
     */
    public static void setBackupDefaultAlarm(Context context, AppPrefs mAppPrefs, Class<?> alarmReceiverClass) {
        setBackupAlarm(context, mAppPrefs.getAutosyncFrequency(), mAppPrefs.getAutosyncDayOfMonth(),
            mAppPrefs.getAutosyncDayOfWeek(), mAppPrefs.getAutosyncTimeOfDay(), false, alarmReceiverClass);
    }

    /**
     * Re-arms at the stored next sync time, which must be non-null. A time already past makes
     * AlarmManager fire at once.
     */
    public static void setBackupMissedAlarm(Context context, AppPrefs mAppPrefs, Class<?> alarmReceiverClass) {
        setBackupAlarm(context, mAppPrefs.getNextSyncTime().getTime(), alarmReceiverClass);
    }

    /**
     * immediate fires one minute from now. Otherwise the time is recomputed from the saved
     * schedule.
     */
    public static void setBackupExpiredAlarm(Context context, AppPrefs mAppPrefs, Class<?> alarmReceiverClass, boolean immediate) {
        if (immediate) {
            setBackupAlarm(context, System.currentTimeMillis() + MINUTE, alarmReceiverClass);
        } else {
            setBackupAlarm(context, mAppPrefs.getAutosyncFrequency(), mAppPrefs.getAutosyncDayOfMonth(), 
                mAppPrefs.getAutosyncDayOfWeek(), mAppPrefs.getAutosyncTimeOfDay(), false, alarmReceiverClass);
        }
    }
    
    /**
     * Matching uses action, data, type, component and categories, not extras, so this intent must
     * keep the same action and receiver class.
     */
    public static void cancelBackupAlarm(Context context, Class<?> alarmReceiverClass) {
        //Construct an intent that will execute the AlarmReceiver.
        //Note the intent specifies the same action ID.... Alarm 
        //manager needs to be able to cancel the matching Intent!
    	Intent intent = new Intent("com.renratro.android.alarm.sync.contact", null,
    	    context, alarmReceiverClass);
        
    	//Create a PendingIntent that will broadcast our Intent
    	PendingIntent sender = PendingIntent.getBroadcast(context,
    		0, intent, 0);

    	//Call cancel on the alarm manager to cancel the alarm.
        //It is also possible to explicitly cancel this particular
        //PendingIntent using sender.cancel().
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
