/*
 * Launches the subclass's sync activity in a new task, with extras that mark it as an automatic
 * sync and name the invoking class. Does nothing when the subclass returns null.
 */
package com.renratro.android.backup.service;

import android.content.Context;
import android.content.Intent;

public abstract class BaseSmsProcessorBackupService
{

    // syncs the phone
    public void syncPhone(Context context)
    {
        if (getSyncActivityClass() != null)
        {
            Intent intent = new Intent(context, getSyncActivityClass());
            // Needed because the given context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.renratro.android.extra.invoked.from", getSyncActivityClass().getName());
            intent.putExtra("com.renratro.android.extra.auto.sync", true);
            context.startActivity(intent);
        }
    }

	//Abstract method
	protected abstract Class<?> getSyncActivityClass();

}
