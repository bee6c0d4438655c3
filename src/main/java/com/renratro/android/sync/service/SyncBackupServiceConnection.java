/*
 * Client side of binding to the sync service: it hands its callback to the service's binder, which
 * it keeps only while connected, and tracks whether a connection exists.
 */
package com.renratro.android.sync.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renratro.android.sync.SynchronizationManagerCallback;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * This class is used to bind to the SyncBackupService.
 *
 */
public class SyncBackupServiceConnection implements ServiceConnection
{
    private final Logger logger = LoggerFactory.getLogger(SyncBackupServiceConnection.class);

    /**
     * Fixed at construction and given to each binder this connection receives, so a reconnect
     * rebinds the same callback.
     */
    private final SynchronizationManagerCallback synchronizationManagerCallback;

    private SyncBackupBinder syncBackupBinder;
    private boolean bound;

    public SyncBackupServiceConnection(SynchronizationManagerCallback synchronizationManagerCallback)
    {
        this.synchronizationManagerCallback = synchronizationManagerCallback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        logger.info("SyncBackupService Connected");
        // Only a binder from the same process has this class; anything else, such as a
        // cross-process proxy, leaves the connection unbound.
        if (service instanceof SyncBackupBinder)
        {
            SyncBackupBinder syncBackupBinder = (SyncBackupBinder) service;

            // After this, progress updates published by the running SyncAsyncTask reach this
            // callback, and the service's completion step calls its onComplete.
            syncBackupBinder.setSynchronizationManagerCallback(getSynchronizationManagerCallback());
            setSyncBackupBinder(syncBackupBinder);
            setBound(true);
        }
        else
        {
            logger.warn("Unable to successfully connect service.");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        logger.info("SyncBackupService Disconnected");
        // Only the local reference is cleared; the callback stays set on the old binder.
        setSyncBackupBinder(null);
        setBound(false);
    }

    public SynchronizationManagerCallback getSynchronizationManagerCallback()
    {
        return synchronizationManagerCallback;
    }

    public boolean isBound()
    {
        return bound;
    }

    private void setBound(boolean bound)
    {
        this.bound = bound;
    }

    public SyncBackupBinder getSyncBackupBinder()
    {
        return syncBackupBinder;
    }

    private void setSyncBackupBinder(SyncBackupBinder syncBackupBinder)
    {
        this.syncBackupBinder = syncBackupBinder;
    }
}
