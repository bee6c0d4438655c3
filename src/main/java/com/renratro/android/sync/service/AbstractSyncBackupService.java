package com.renratro.android.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renratro.android.sync.SyncDirection;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.models.SyncOptions;
import com.renratro.android.sync.tasks.AbstractSyncTask;

import java.io.Serializable;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The AbstractSyncBackupService is used to execute
 * a sync operation based on the passed in Intent
 * parameters. This abstract class needs to be
 * extended and have the classpath defined in the
 * Android Manifest for the implemented application.
 *
 */
public abstract class AbstractSyncBackupService extends Service
{
    private final Logger logger = LoggerFactory.getLogger(AbstractSyncBackupService.class);

    private SyncBackupBinder syncBackupBinder;
    private SyncAsyncTask syncAsyncTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        logger.info("SyncBackupService Started");

        // A sticky restart after the process was killed brings no intent, so there is no sync to
        // run.
        if (intent == null)
        {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Missing extras default to false, so a bare start intent runs a Backup with all three
        // flags false.
        final boolean automaticSync = intent.getBooleanExtra("com.renratro.android.extra.auto.sync", false);
        final boolean fullSync = intent.getBooleanExtra("com.renratro.android.extra.full.sync", false);
        final boolean sendAck = intent.getBooleanExtra("com.renratro.android.extra.sms.invoked", false);
        SyncDirection syncDirection = SyncDirection.Backup;
        // The cast throws ClassCastException if the extra holds any other Serializable type.
        Serializable syncDirectionObject = intent.getSerializableExtra("com.renratro.android.extra.sync.direction");
        if(syncDirectionObject != null)
        {
            syncDirection = (SyncDirection)syncDirectionObject;
        }

        // Each start command launches a new task and keeps only the newest one, so onDestroy
        // cancels only that task.
        SyncAsyncTask syncAsyncTask = new SyncAsyncTask(this, new MySyncBackupServiceCallback(startId));
        syncAsyncTask.execute(new SyncOptions(generateSyncTasks(), automaticSync, fullSync, sendAck, syncDirection));
        setSyncAsyncTask(syncAsyncTask);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The service may be destroyed after only being bound, without a sync having been started.
        if (getSyncAsyncTask() != null)
        {
            getSyncAsyncTask().cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // One binder is created on the first bind and reused afterwards, so every client shares
        // its single callback slot.
        if (syncBackupBinder == null)
        {
            syncBackupBinder = new SyncBackupBinder(this);
        }
        return syncBackupBinder;
    }

    private SyncBackupBinder getSyncBackupBinder()
    {
        return syncBackupBinder;
    }

    private SyncAsyncTask getSyncAsyncTask()
    {
        return syncAsyncTask;
    }

    private void setSyncAsyncTask(SyncAsyncTask syncAsyncTask)
    {
        this.syncAsyncTask = syncAsyncTask;
    }

    /**
     * This method gets the list of sync tasks.
     *
     * @return a list of sync tasks to perform
     */
    protected abstract ArrayList<AbstractSyncTask> generateSyncTasks();

    /**
     * @return the extra identifier used to build the device identifier
     */
    protected abstract String getExtraIdentifier();

    /**
     * @return the generic identifier used to build the device identifier
     */
    protected abstract String getGenericIdentifier();

    /**
     * Routes the task's requests back to this service's abstract identifier methods and its
     * binder.
     */
    private final class MySyncBackupServiceCallback implements SyncBackupServiceCallback
    {
        private final int startId;

        MySyncBackupServiceCallback(int startId)
        {
            this.startId = startId;
        }

        @Override
        public String getExtraIdentifier()
        {
            return AbstractSyncBackupService.this.getExtraIdentifier();
        }

        @Override
        public String getGenericIdentifier()
        {
            return AbstractSyncBackupService.this.getGenericIdentifier();
        }

        @Override
        public SyncBackupBinder getSyncBackupBinder()
        {
            return AbstractSyncBackupService.this.getSyncBackupBinder();
        }

        @Override
        public void onComplete()
        {
            // stopSelf only requests the stop, and only if no later start command has come. A
            // bound client keeps the service alive until it unbinds, so the binder below can still
            // be used.
            stopSelf(startId);
            // The service may have been started without anyone binding to it.
            SyncBackupBinder binder = getSyncBackupBinder();
            if (binder != null)
            {
                SynchronizationManagerCallback callback = binder.getSynchronizationManagerCallback();
                if (callback != null)
                {
                    callback.onComplete();
                }
            }
        }
    }
}
