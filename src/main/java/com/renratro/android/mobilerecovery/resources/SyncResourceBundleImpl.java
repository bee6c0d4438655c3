/*
 * Supplies the sync progress texts by looking each one up in the app's string resources through
 * the stored context, so the text follows the current locale configuration. The two contact texts
 * return null, so callers get no text for those steps.
 */
package com.renratro.android.mobilerecovery.resources;

import android.content.Context;

import com.renratro.android.mobilerecovery.R;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class SyncResourceBundleImpl implements SyncResourceBundle
{

    /**
     * Held for the bundle's lifetime. Each getter reads resources through it at call time rather
     * than caching the strings.
     */
    private final Context f_context;

    public SyncResourceBundleImpl(Context context)
    {
        f_context = context;
    }

    @Override
    public String getPerformingBackupText()
    {
        return f_context.getString( R.string.PROCESS_BACKUP );
    }

    @Override
    public String getStartingText()
    {
        return f_context.getString( R.string.STARTING );
    }

    @Override
    public String getConnectingText()
    {
        return f_context.getString( R.string.CONNECTING );
    }

    @Override
    public String getProcessingText()
    {
        return f_context.getString( R.string.PROCESSING );
    }

    @Override
    public String getCompletedText()
    {
        return f_context.getString( R.string.COMPLETED_SYNC );
    }

    @Override
    public String getStartingBackupText()
    {
        return f_context.getString( R.string.START_BACKUP );
    }

    /**
     * Returns null rather than text, as does getReceivingContactsText, so callers must cope with
     * null for both contact steps.
     */
    @Override
    public String getSendingContactsText() 
    {
        return null;
    }

    @Override
    public String getReceivingContactsText() 
    {
        return null;
    }

	@Override
	public String getDatabaseUpdateText() {
		return f_context.getString( R.string.progress_updating_database );
	}
}
