/*
 * Local binder that links the service with a bound client: it holds the service weakly and stores
 * the client's callback, which SyncAsyncTask reads for progress and the service reads on
 * completion.
 */
package com.renratro.android.sync.service;

import android.os.Binder;

import com.renratro.android.sync.SynchronizationManagerCallback;

import java.lang.ref.WeakReference;

/**
 * This binder provides access to the
 * SyncBackupService.
 */
public class SyncBackupBinder extends Binder
{
    /**
     * Set by SyncBackupServiceConnection when it connects; null until then, so every reader checks
     * it first.
     */
    private SynchronizationManagerCallback synchronizationManagerCallback;

    private final WeakReference<AbstractSyncBackupService> syncBackupServiceReference;

    public SyncBackupBinder(AbstractSyncBackupService syncBackupService)
    {
        syncBackupServiceReference = new WeakReference<AbstractSyncBackupService>(syncBackupService);
    }

    public AbstractSyncBackupService getSyncBackupService()
    {
        // Returns null once the service has been garbage collected.
        return syncBackupServiceReference.get();
    }

    public SynchronizationManagerCallback getSynchronizationManagerCallback()
    {
        return synchronizationManagerCallback;
    }

    public void setSynchronizationManagerCallback(SynchronizationManagerCallback synchronizationManagerCallback)
    {
        this.synchronizationManagerCallback = synchronizationManagerCallback;
    }
}
