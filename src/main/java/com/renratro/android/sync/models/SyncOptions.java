/*
 * Holds the settings of one sync run, which the service builds from intent extras and
 * SyncAsyncTask reads while running the tasks in list order with these flags.
 */
package com.renratro.android.sync.models;

import com.renratro.android.sync.SyncDirection;
import com.renratro.android.sync.tasks.AbstractSyncTask;

import java.util.ArrayList;

public class SyncOptions
{
    private final ArrayList<AbstractSyncTask> syncTasks;
    private final boolean automaticSync;
    private final boolean fullSync;
    private final boolean sendAck;
    private final SyncDirection syncDirection;

    public SyncOptions(ArrayList<AbstractSyncTask> syncTasks, boolean automaticSync, boolean fullSync, boolean sendAck, SyncDirection syncDirection)
    {
        this.syncTasks = syncTasks;
        this.automaticSync = automaticSync;
        this.fullSync = fullSync;
        this.sendAck = sendAck;
        this.syncDirection = syncDirection;
    }

    public boolean isAutomaticSync()
    {
        return automaticSync;
    }

    public boolean isFullSync()
    {
        return fullSync;
    }

    public boolean isSendAck()
    {
        return sendAck;
    }
    public SyncDirection getSyncDirection()
    {
        return syncDirection;
    }

    /**
     * Returns the list passed in, not a copy, so later changes to it reach the run; SyncAsyncTask
     * iterates it with a for-each loop, so null fails there.
     */
    public ArrayList<AbstractSyncTask> getSyncTasks()
    {
        return syncTasks;
    }
}
