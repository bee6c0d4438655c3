/*
 * Starts an automatic sync, but only after the features manager approves the "sync" action for the
 * current subscription level. If the subclass names a sync activity, that activity is launched
 * with the invoked-from and auto-sync extras. Otherwise, if the subclass names an intent service,
 * a wake lock is taken and the service is started. If neither is named, nothing is started.
 */
package com.renratro.android.backup.receiver;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.state.AppState;
import com.renratro.android.common.features.BaseFeaturesManager;

public abstract class BaseAlarmBackupReceiver
{
    

     // syncs the contacts
     public void syncContacts(Context context, BaseFeaturesManager fm)
     {
         if (fm.actionApprovedForSubLevel("sync"))
         {
             if (getSyncActivityClass() != null)
             {
                 Intent intent = new Intent(context, getSyncActivityClass());
                 // Starting an activity from a context that is not an Activity requires
                 // FLAG_ACTIVITY_NEW_TASK.
                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 intent.putExtra("com.renratro.android.extra.invoked.from", getSyncActivityClass().getName());
                 intent.putExtra("com.renratro.android.extra.auto.sync", true);
                 context.startActivity(intent);
             }
             else if (getSyncIntentService() != null)
             {
                 Intent intent = new Intent(context, getSyncIntentService());
                 // The lock is taken before startService, so the device can stay awake until the
                 // service runs.
                 AppState.acquireLock(context, "com.renratro.android.wakelock.contact.sync.intent.service", 1);
                 context.startService(intent);
             }
         }     
     }

     protected abstract Class<?> getSyncActivityClass();
     protected abstract Class<?> getSyncIntentService();
}
