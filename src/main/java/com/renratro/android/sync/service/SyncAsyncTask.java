/*
 * Runs a sync on a background thread and reports progress and completion back to the service.
 * doInBackground may first log in silently, then runs each task with a callback whose progress
 * calls go through publishProgress. The UI thread forwards those calls to whatever client callback
 * the service's binder holds. After every task it can send an SMS ACK, and onPostExecute then
 * tells the service it is done. Cancelling stops the loop between tasks and marks the shared
 * callback as cancelled.
 */
package com.renratro.android.sync.service;

import android.content.Context;
import android.os.AsyncTask;

import com.renratro.android.ama.exception.LoginException;
import com.renratro.android.ama.service.AccountModule;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.base.AckModule;
import com.renratro.android.base.BaseException;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.models.SyncOptions;
import com.renratro.android.sync.models.SyncProgressUpdate;
import com.renratro.android.sync.tasks.AbstractSyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The SyncAsyncTask executes the
 * synchronization in a background thread.
 * This is decoupled from the AbstractSyncBackupService
 * implementation to allow for better control over execution.
 *
 */
public class SyncAsyncTask extends AsyncTask<SyncOptions, SyncProgressUpdate, Void>
{
    private final Logger logger = LoggerFactory.getLogger(SyncAsyncTask.class);

    /**
     * Held weakly so the queued task does not keep the context from being collected; if it has
     * been collected, doInBackground skips everything and still returns normally.
     */
    private final WeakReference<Context> contextReference;
    private final SyncBackupServiceCallback syncBackupServiceCallback;

    /**
     * Written on the background thread once the tasks start and read by onCancelled on the UI
     * thread; it stays null if cancelling comes earlier.
     */
    private SynchronizationManagerCallback synchronizationManagerCallback;

    public SyncAsyncTask(Context context, SyncBackupServiceCallback syncBackupServiceCallback)
    {
        contextReference = new WeakReference<Context>(context);
        this.syncBackupServiceCallback = syncBackupServiceCallback;
    }

    @Override
    protected Void doInBackground(SyncOptions... syncOptions)
    {
        Context context = contextReference.get();
        if (context != null)
        {
            logger.info("Starting sync.");

            // The result reported in the ACK.
            String syncResult = "failure";

            AppPrefs appPrefs = new AppPrefs(context);
            // Silent login is tried only when the preference allows it and the app state says this
            // device identifier still needs provisioning.
            if (appPrefs.getAllowSilentProvision())
            {
                boolean requiresSilentProvision = AppState.requiresSilentProvision(context,
                    AppState.getDeviceIdentifier(syncBackupServiceCallback.getExtraIdentifier(), syncBackupServiceCallback.getGenericIdentifier()));
                if (requiresSilentProvision)
                {
                    logger.info("Attempting silent authentication.");

                    AccountModule accountModule = (AccountModule) ApplicationManager.getInstance().retrieveModule(AccountModule.class);
                    try
                    {
                        accountModule.performLogin(false, null);

                        logger.info("Authentication successful.");
                    }
                    catch (LoginException loginException)
                    {
                        logger.error("Unable to login.", loginException);
                        // The early return skips every task and the ACK, but onPostExecute still
                        // runs, so the service is still told the sync completed.
                        return null;
                    }
                }
            }

            // Check if isCancelled to see if the user has stopped the sync
            if (isCancelled())
            {
                logger.warn("SyncAsyncTask Cancelled!");
            }
            // Double check to make sure we have what we need.
            else if (syncOptions.length >= 1)
            {
                // Only the first options object is used; any further ones are ignored.
                SyncOptions syncOptionsValue = syncOptions[0];

                // Initialize the SynchronizationManagerCallback.
                SynchronizationManagerCallback myCallback = new MySynchronizationManagerCallback();
                // Stored before the loop so that onCancelled can flag the same object that every
                // doSync call receives.
                setSynchronizationManagerCallback(myCallback);

                // Sync each sync task. The run succeeds only if every task stores its results.
                syncResult = "success";
                ArrayList<AbstractSyncTask> syncTasks = syncOptionsValue.getSyncTasks();
                for (AbstractSyncTask syncTask : syncTasks)
                {
                    // Check if isCancelled to see if the user has stopped the sync
                    if (isCancelled())
                    {
                        logger.warn("SyncAsyncTask Cancelled!");
                        return null;
                    }

                    logger.info("Syncing " + syncTask.getClass().getName());
                    // A failing task does not stop the loop; with tasks returning true, false,
                    // true, all three run and syncResult ends as "failure".
                    if (!syncTask.doSync(context,
                        syncOptionsValue.isFullSync(),
                        syncOptionsValue.isAutomaticSync(),
                        syncOptionsValue.getSyncDirection(),
                        myCallback))
                    {
                        syncResult = "failure";
                    }
                }

                // A cancel during the last task is caught here, so no ACK is sent for a sync that
                // was cut short.
                if (isCancelled())
                {
                    logger.warn("SyncAsyncTask Cancelled!");
                    return null;
                }

                if (syncOptionsValue.isSendAck())
                {
                    logger.info("Attempting to send ACK.");

                    AckModule ackModule = (AckModule) ApplicationManager.getInstance().retrieveModule(AckModule.class);
                    try
                    {
                        // The ACK reports syncResult with the current time; a BaseException is
                        // only logged, so the run still completes normally.
                        ackModule.performSmsAck("sync", syncResult, null, System.currentTimeMillis(), true);

                        logger.info("ACK was successful.");
                    }
                    catch (BaseException exception)
                    {
                        logger.warn("Unable to send Ack.", exception);
                    }
                }
            }
            else
            {
                // No tasks run and no ACK is sent; syncResult stays "failure" but is not reported.
                logger.error("SyncOptions were not given.");
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        // The framework calls this only when the task was not cancelled; after a cancel it calls
        // onCancelled instead, and the service's onComplete does not run.
        syncBackupServiceCallback.onComplete();
    }

    /*
     * Called after cancel if in doInBackground the thread is checking if the task is cancelled.
     *
     * (non-Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled()
    {
        // The callback is only set once the sync tasks start running.
        if (getSynchronizationManagerCallback() != null)
        {
            // Marks the callback that the running tasks hold; their own code decides when they
            // notice it.
            getSynchronizationManagerCallback().setSyncCancelled(true);
        }
    }

    /*
     * We only take the first progress update to keep the code path as clean as possible.
     *
     * (non-Javadoc)
     * @see android.os.AsyncTask#onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(SyncProgressUpdate... values)
    {
        super.onProgressUpdate(values);
        // publishProgress is always called here with one value, so checking only the first value
        // loses nothing.
        if (values.length > 0)
        {

            SyncProgressUpdate syncProgressUpdate = values[0];

            // See if the service is still connected to its binder and if not, don't try to update.
            SyncBackupBinder binder = syncBackupServiceCallback.getSyncBackupBinder();
            // The binder is null when no client has ever bound, and its callback is null until a
            // connection sets it.
            SynchronizationManagerCallback callback =
                binder != null ? binder.getSynchronizationManagerCallback() : null;
            if (callback != null)
            {
                String statusMessage = syncProgressUpdate.getStatusMessage();
                if (statusMessage != null)
                {
                    callback.updateStatusMessage(statusMessage);
                }

                int progress = syncProgressUpdate.getProgress();
                int total = syncProgressUpdate.getTotal();
                // The -1 marks an unset value, so a status-only update skips this step, while an
                // update of (3, 10) is forwarded as progress 3 of 10.
                if (progress > -1 && total > -1)
                {
                    callback.updateProgress(progress, total);
                }
            }
        }
    }

    private SynchronizationManagerCallback getSynchronizationManagerCallback()
    {
        return synchronizationManagerCallback;
    }

    private void setSynchronizationManagerCallback(SynchronizationManagerCallback synchronizationManagerCallback)
    {
        this.synchronizationManagerCallback = synchronizationManagerCallback;
    }

    private final class MySynchronizationManagerCallback extends SynchronizationManagerCallback
    {
        /**
         * Completion is reported through onPostExecute, not through this callback.
         */
        @Override
        public void onComplete()
        {
            // Do nothing.
        }

        @Override
        public void updateProgress(int progress, int total)
        {
            // Called on the background thread by the tasks; publishProgress carries the update
            // over to onProgressUpdate on the UI thread.
            SyncAsyncTask.this.publishProgress(new SyncProgressUpdate(progress, total));
        }

        @Override
        public void updateStatusMessage(String statusMessage)
        {
            SyncAsyncTask.this.publishProgress(new SyncProgressUpdate(statusMessage));
        }
    }
}
