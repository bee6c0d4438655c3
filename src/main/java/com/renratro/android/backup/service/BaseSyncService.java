/*
 * Runs a background backup or restore of contacts and media files as an Android service, and
 * reports its progress both to one bound UI callback and to a status-bar notification. onCreate
 * builds the work queue with OnStop as its cleanup runnable. onStart copies intent extras into the
 * service flags and, by action, queues a CheckIn, or creates a SyncInBackground that is queued at
 * once for auto sync or later through the binder's startSync. The sync runnable uses the managers
 * from the subclass factory methods and stores their result counts in AppPrefs. Progress reaches
 * mCallback, which forwards each event to mUICallback and posts it to mHandler, and the service
 * stops itself after each run.
 */
package com.renratro.android.backup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.renratro.android.ama.exception.LoginException;
import com.renratro.android.ama.exception.PropertyExchangeException;
import com.renratro.android.ama.service.AccountModule;
import com.renratro.android.ama.service.ConfigurationModule;
import com.renratro.android.ama.util.WakeWorkManager;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.backup.activity.BaseSyncActivity;
import com.renratro.android.backup.activity.BaseSyncResultActivity;
import com.renratro.android.backup.util.BackupAlarmUtil;
import com.renratro.android.base.AckModule;
import com.renratro.android.base.BaseErrorCodes;
import com.renratro.android.base.BaseException;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.common.features.BaseFeaturesManager;
import com.renratro.android.contactsync.differential.DifferentialContactSynchronizationManager;
import com.renratro.android.contactsync.full.FullContactSynchronizationManager;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.dao.SimContactDao;
import com.renratro.android.filesync.FileSynchronizationManager;
import com.renratro.android.sync.ContentTypes;
import com.renratro.android.sync.ErrorCodes;
import com.renratro.android.sync.ISyncCallback;
import com.renratro.android.sync.SyncDirection;
import com.renratro.android.sync.SyncResults;
import com.renratro.android.sync.SynchronizationManager;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.OutOfSpaceException;
import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.sync.exceptions.SyncException;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Subclasses supply the synchronization managers, the resource text, the activity, service and
 * receiver classes to launch, and the notification layout and view ids. The base class owns the
 * flow from the intent, through the queued work, to the notification.
 */
public abstract class BaseSyncService extends Service {
    private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncService.class);
    private static final String TAG = BaseSyncService.class.getSimpleName();
    /**
     * Lock name handed to WakeWorkManager, made from the class name so it is the same for every
     * instance of this service.
     */
    private static final String LOCK_NAME = BaseSyncService.class.getName() + "-WakeWorkManager";
    /**
     * One id for every notify and cancel call, so each update replaces the same status-bar entry
     * instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 0x14;

    /**
     * Queue that runs CheckIn and SyncInBackground off the main thread. It is created and started
     * in onCreate and stopped in onDestroy.
     */
    private WakeWorkManager mWorkManager = null;

    // Notification variables
    private NotificationManager mNotificationManager;
    /**
     * mNotification and mRemoteView are set together, and only in createNotification. A non-null
     * mRemoteView therefore means mNotification is non-null too.
     */
    private Notification mNotification;
    private RemoteViews mRemoteView;

    /**
     * These flags come from the extras of the last start intent and are read later by the sync
     * runnable and OnStop. A null intent leaves the values from the previous start in place.
     */
    private boolean mSendAck = false;
    private boolean mSilentProvision = false;
    private boolean mWipeAfterSync = false;
    private boolean mResetAfterWipe = false;
    private boolean mScheduleAutoSync = false;
    /**
     * Set by SyncInBackground.cancel and cleared by onStart when a new runnable is created. The
     * finally block of run reads it to tell the UI the sync was cancelled.
     */
    private boolean mSyncCancelled = false;

    /**
     * Last event text, progress and maximum seen by mCallback, kept so the binder getters can
     * return them to a client that binds in the middle of a run.
     */
    private String mEvent = null;
    private int mProgress = 0;
    private int mMaxProgress = 100;
    /**
     * Per-content-type counters indexed by content type. Each has nine slots, and onCreate fills
     * every slot with -1, so -1 means that type has not reported yet. A content type outside 0 to
     * 8 is out of bounds for these arrays.
     */
    private int[] mMaxCountArray = null;
    private int[] mCurrentCountArray = null;
    private int[] mMaxProgressArray = null;
    private int[] mCurrentProgressArray = null;
    /**
     * Chooses the full manager over the differential one. onStart also forces it on when no last
     * sync time is stored or when a silent provision is needed.
     */
    private boolean mFullSync = false;

    private AppPrefs mAppPrefs;
    private CheckIn mCheckIn;
    private SyncInBackground mSyncRunnable;
    /**
     * The single remote UI listener. Every mCallback method checks it for null before forwarding,
     * because no client may be bound.
     */
    private ISyncCallback mUICallback;
    private FullContactSynchronizationManager fullContactSynchronizationManager;
    private DifferentialContactSynchronizationManager differentialContactSynchronizationManager;
    private FileSynchronizationManager fileSynchronizationManager;

    /**
     * Handed to the synchronization managers from outside this file. cancelSync sets their
     * cancelled state, and onStart clears it when a new run is created.
     */
    protected SynchronizationManagerCallback contactSynchronizationManagerCallback = new ContactSynchronizationManagerCallback();
    protected SynchronizationManagerCallback fileSynchronizationManagerCallback = new FileSynchronizationManagerCallback();

    /**
     * Binder interface returned by onBind. Its getters read the fields that mCallback updates, and
     * its control methods act on mSyncRunnable and the notification.
     */
    private final ISyncService.Stub mBinder = new ISyncService.Stub() {
        // Only one UI callback is kept. Registering replaces it, and unregistering clears it only
        // when it is the one registered, so a client that leaves cannot drop a newer client's.
        public void unregisterCallback(ISyncCallback l) throws RemoteException {
            if (mUICallback != null && mUICallback.asBinder() == l.asBinder()) {
                mUICallback = null;
            }
        }

        public void registerCallback(ISyncCallback l) throws RemoteException {
            Log.d(TAG, "In Sync Service and the callback registered: " + l);
            mUICallback = l;
        }

        // Cancelling works on several paths at once. It marks both manager callbacks as cancelled,
        // sets mSyncCancelled, interrupts the worker thread if it has started, removes the
        // notification, and sends onCancel through mCallback. That last step notifies the UI and
        // posts MESSAGE_SYNC_CANCEL, which dismisses the notification a second time, with no
        // further effect.
        public void cancelSync() throws RemoteException {
            contactSynchronizationManagerCallback.setSyncCancelled(true);
            fileSynchronizationManagerCallback.setSyncCancelled(true);

            if (mSyncRunnable != null) {
                mSyncRunnable.cancel();
            }
            dismissNotification();
            if (mCallback != null) {
                mCallback.onCancel();
            }
        }

        public void startSync() throws RemoteException {
            // Queues the runnable made by onStart for a manual sync. A call before such an intent,
            // or during a run, queues nothing.
            enqueueSyncRunnable();
        }

        public String getCurrentEvent() throws RemoteException {
            return mEvent;
        }

        public int getCurrentProgress() throws RemoteException {
            return mProgress;
        }

        public int getMaxProgress() throws RemoteException {
            return mMaxProgress;
        }

        // No time estimate is kept, so this is 0 in every state.
        public int getTimeRemaining() throws RemoteException {
            return 0;
        }

        // These four getters return the per-type arrays filled in by the mCallback methods below,
        // holding -1 for any type not reported yet.
        public int[] getMaxCountForEachType() throws RemoteException {
            return mMaxCountArray;
        }

        public int[] getCurrentCountsForEachType() throws RemoteException {
            return mCurrentCountArray;
        }

        public int[] getMaxProgressForEachType() throws RemoteException {
            return mMaxProgressArray;
        }

        public int[] getCurrentProgressForEachType() throws RemoteException {
            return mCurrentProgressArray;
        }
    };

    /**
     * Local sink for all sync events. Each method first forwards to mUICallback when one is
     * registered, then posts a Handler message or records state. A RemoteException from the UI
     * callback propagates out of the method, so that method's later steps are skipped.
     */
    private final ISyncCallback mCallback = new ISyncCallback.Stub() {

        // Posts to mHandler, so the notification is changed on the Handler's thread and not on the
        // sync worker thread.
        public void onProgressUpdate(int percentage) throws RemoteException {
            if (mUICallback != null) {
                mUICallback.onProgressUpdate(percentage);
            }
            Message m = Message.obtain();
            m.what = BaseSyncActivity.MESSAGE_SYNC_UPDATE_PROGRESS;
            m.arg1 = percentage;
            mHandler.sendMessage(m);
            mProgress = percentage;
        }

        public void onProgressUpdateWithText(int percentage, String event) throws RemoteException {
            if (mUICallback != null) {
                mUICallback.onProgressUpdateWithText(percentage, event);
            }
            Message m = Message.obtain();
            m.what = BaseSyncActivity.MESSAGE_SYNC_UPDATE_PROGRESS;
            m.arg1 = percentage;
            m.obj = event;
            mHandler.sendMessage(m);
            mProgress = percentage;
            mEvent = event;
        }

        public void onEventTextChange(String event) throws RemoteException {
            if (mUICallback != null) {
                mUICallback.onEventTextChange(event);
            }
            Message m = Message.obtain();
            m.what = BaseSyncActivity.MESSAGE_SYNC_UPDATE_EVENT;
            m.obj = event;
            mHandler.sendMessage(m);
            mEvent = event;
        }

        // An error whose operation is the reset operation becomes MESSAGE_RESET, which dismisses
        // the notification and resets the app state. Any other error becomes MESSAGE_SYNC_ERROR,
        // with the message and the code packed into a Bundle.
        public void onError(String errorMessage, String errorCode, String operation) throws RemoteException {
            if (mUICallback != null) {
                mUICallback.onError(errorMessage, errorCode, operation);
            }
            Message m = Message.obtain();
            if (operation != null && BaseErrorCodes.OPERATION_RESET.equals(operation)) {
                m.what = BaseSyncActivity.MESSAGE_RESET;
                m.obj = errorMessage;
            } else {
                m.what = BaseSyncActivity.MESSAGE_SYNC_ERROR;
                Bundle bundle = new Bundle();
                bundle.putString("com.renratro.android.extra.error.message", errorMessage);
                bundle.putString("com.renratro.android.extra.error.code", errorCode);
                m.setData(bundle);
            }
            mHandler.sendMessage(m);
        }

        public void onComplete(SyncResults syncResults) throws RemoteException {
            if (mUICallback != null) {
                mUICallback.onComplete(syncResults);
            }
            Message m = Message.obtain();
            m.what = BaseSyncActivity.MESSAGE_SYNC_COMPLETE;
            m.obj = syncResults;
            mHandler.sendMessage(m);
        }

        public void onCancel() throws RemoteException {
            if (mUICallback != null) {
                mUICallback.onCancel();
            }
            mHandler.sendEmptyMessage(BaseSyncActivity.MESSAGE_SYNC_CANCEL);
        }

        // The maximum is stored before forwarding, so getMaxProgress reports it even when the UI
        // callback throws.
        public void setProgressMax(int maxValue) throws RemoteException {
            mMaxProgress = maxValue;
            if (mUICallback != null) {
                mUICallback.setProgressMax(maxValue);
            }

            Message m = Message.obtain();
            m.what = BaseSyncActivity.MESSAGE_MAX_PROGRESS;
            m.arg1 = maxValue;
            mHandler.sendMessage(m);
        }

        public void syncCancelled() throws RemoteException {
            if (mUICallback != null) {
                mUICallback.syncCancelled();
            }
            mHandler.sendEmptyMessage(BaseSyncActivity.MESSAGE_SYNC_CANCEL);
        }

        // The four per-type methods only update the arrays and the UI callback. They post nothing
        // to mHandler, so they never change the notification.
        public void onProgressUpdateByContentType(int num, int contentType) throws RemoteException {
            mCurrentProgressArray[contentType] = num;
            if (mUICallback != null) {
                mUICallback.onProgressUpdateByContentType(num, contentType);
            }
        }

        public void onProgressUpdateTime(int time) throws RemoteException {
            if (mUICallback != null) {
                mUICallback.onProgressUpdateTime(time);
            }
        }

        public void onProgressUpdateNumber(int num, int contentType) throws RemoteException {
            mCurrentCountArray[contentType] = num;
            if (mUICallback != null) {
                mUICallback.onProgressUpdateNumber(num, contentType);
            }
        }

        public void setProgressMaxByContentType(int max, int contentType) throws RemoteException {
            mMaxProgressArray[contentType] = max;
            if (mUICallback != null) {
                mUICallback.setProgressMaxByContentType(max, contentType);
            }
        }

        public void setNumberMax(int max, int contentType) throws RemoteException {
            mMaxCountArray[contentType] = max;
            if (mUICallback != null) {
                mUICallback.setNumberMax(max, contentType);
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * service, which is the main thread for a Service. The notification updates and the app-state
     * reset therefore run there.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
            case BaseSyncActivity.MESSAGE_SYNC_CANCEL:
                dismissNotification();
                break;
            case BaseSyncActivity.MESSAGE_RESET:
                dismissNotification();
                AppState.resetEverything(getApplicationContext());
                break;
            case BaseSyncActivity.MESSAGE_SYNC_UPDATE_PROGRESS:
                String text = (String) m.obj;
                break;
            // Only event text changes the notification, and only when createNotification produced
            // a view.
            case BaseSyncActivity.MESSAGE_SYNC_UPDATE_EVENT:
                String event = (String) m.obj;
                // The notification view only exists when a notification was created
                if (mRemoteView != null) {
                    mRemoteView.setTextViewText(getRemoteViewTextId(), event);
                    mNotification.contentView = mRemoteView;
                    updateNotification();
                }
                break;
            // On completion the notification shows a full bar and the completed text, and its tap
            // intent is switched to the result activity, which receives the SyncResults as a
            // parcelable extra.
            case BaseSyncActivity.MESSAGE_SYNC_COMPLETE:
                SyncResults syncResults = (SyncResults) m.obj;
                Intent i = new Intent(getApplicationContext(), getSyncResultActivity());
                Bundle extras = new Bundle();
                extras.putParcelable(BaseSyncResultActivity.INTENT_EXTRA_SYNCRESULTS, syncResults);
                i.putExtras(extras);
                if (mRemoteView != null) {
                    mRemoteView.setProgressBar(getRemoteViewProgressBarId(), 100, 100, false);
                    mRemoteView.setTextViewText(getRemoteViewTextId(), getSyncResourceBundle().getCompletedText());
                }
                // Replacing the flags with FLAG_AUTO_CANCEL removes FLAG_ONGOING_EVENT. onDestroy
                // then leaves this notification in place, and one tap on it clears it.
                updateNotificationPendingIntent(i, Notification.FLAG_AUTO_CANCEL);
                break;
            case BaseSyncActivity.MESSAGE_SYNC_ERROR:
                dismissNotification();
                break;
            }
        }
    };

    /**
     * Cleanup runnable given to WakeWorkManager. It clears the CheckIn and sync references so a
     * later intent can create new ones, then optionally starts a wipe and schedules the next auto
     * sync.
     */
    private class OnStop implements Runnable {

        public void run() {
            mCheckIn = null;
            mSyncRunnable = null;
            Log.d(TAG, "Doing clean up thread");

            // The wipe runs only when the last intent asked for it and the subclass supplies a
            // wipe service class. The lock is acquired through AppState before the service is
            // started.
            if (mWipeAfterSync && getWipeService() != null) {
                AppState.acquireLock(BaseSyncService.this.getApplicationContext(), "com.renratro.android.wakelock.wipe.service", 1);
                Intent i = new Intent(BaseSyncService.this, getWipeService());
                i.putExtra("com.renratro.android.extra.reset.application", mResetAfterWipe);
                startService(i);
            }
            // The auto-sync alarm is rebuilt from the stored frequency, day of month, day of week
            // and time of day, and is skipped when the subclass has no alarm receiver.
            if (mScheduleAutoSync && getAlarmReceiver() != null) {
                BackupAlarmUtil.setBackupAlarm(getApplicationContext(), mAppPrefs.getAutosyncFrequency(), mAppPrefs.getAutosyncDayOfMonth(),
                        mAppPrefs.getAutosyncDayOfWeek(), mAppPrefs.getAutosyncTimeOfDay(), false, getAlarmReceiver());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Creates the work queue with OnStop attached and starts it before any intent can queue work.
     * It then sizes the four per-type arrays to nine slots filled with -1.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Sync service has been created");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAppPrefs = new AppPrefs(this);
        mWorkManager = new WakeWorkManager(this, LOCK_NAME, new OnStop());
        mWorkManager.start();
        mMaxCountArray = new int[9];
        mCurrentCountArray = new int[9];
        mMaxProgressArray = new int[9];
        mCurrentProgressArray = new int[9];
        Arrays.fill(mMaxCountArray, -1);
        Arrays.fill(mCurrentCountArray, -1);
        Arrays.fill(mMaxProgressArray, -1);
        Arrays.fill(mCurrentProgressArray, -1);
    }

    /**
     * Both identifier hooks return an empty string here. Subclasses override them to change the
     * device identifier that onStart uses for the silent-provision check.
     */
    protected String appendExtraIdentifier() {
        return "";
    }

    protected String genericIdentifier() {
        return "";
    }

    /**
     * Decides which work to queue for this start. The property-exchange action queues at most one
     * CheckIn at a time. Either sync action creates a SyncInBackground only when none exists, and
     * auto sync queues it at once while manual sync waits for startSync.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "Sync service has been started");
        // Stays empty when the intent is null, so no branch below matches and nothing is queued.
        String action = "";
        if (intent != null) {
            action = intent.getAction();
            mSendAck = intent.getBooleanExtra("com.renratro.android.extra.sms.invoked", false);
            mFullSync = intent.getBooleanExtra("com.renratro.android.extra.full.sync", false);
            mWipeAfterSync = intent.getBooleanExtra("com.renratro.android.extra.wipe.after.sync", false);
            mResetAfterWipe = intent.getBooleanExtra("com.renratro.android.extra.reset.application", false);
            mScheduleAutoSync = intent.getBooleanExtra("com.renratro.android.extra.schedule.auto.sync", false);
        }
        Log.d(TAG, "Got a new intent and we should wipe after sync: " + mWipeAfterSync + ", and reset after wipe: "
                + mResetAfterWipe);

        // Without a stored last sync time there is nothing to compare against, so the full manager
        // is used.
        if (mAppPrefs.getLastSyncTime() == null) {
            mFullSync = true;
        }

        // Silent provisioning is allowed and still required for this device.
        if (mAppPrefs.getAllowSilentProvision()
                && AppState.requiresSilentProvision(getApplicationContext(), AppState.getDeviceIdentifier(appendExtraIdentifier(), genericIdentifier()))) {
            mSilentProvision = true;

            // Force full scan, if it's a silent provision.
            mFullSync = true;
        }

        if ("com.renratro.android.intent.property.exchange".equals(action)) {
            if (mCheckIn == null) {
                mCheckIn = new CheckIn();
                mWorkManager.enqueue(mCheckIn);
            }
        } else if ("com.renratro.android.intent.auto.sync".equals(action) || "com.renratro.android.intent.manual.sync".equals(action)) {
            // A second sync intent during a run keeps the existing runnable. The startId is only
            // logged by the constructor.
            if (mSyncRunnable == null) {
                // A new run starts uncancelled, whatever an earlier run was told.
                mSyncCancelled = false;
                contactSynchronizationManagerCallback.setSyncCancelled(false);
                fileSynchronizationManagerCallback.setSyncCancelled(false);
                mSyncRunnable = new SyncInBackground(startId);
                if ("com.renratro.android.intent.auto.sync".equals(action)) {
                    enqueueSyncRunnable();
                }
            }
            // The lock release and the notification happen on every sync intent, even when a
            // runnable already exists, so a repeated intent builds a fresh ongoing notification.
            AppState.releaseLock("com.renratro.android.wakelock.sync.service");
            createNotification();
        }
    }

    /**
     * FLAG_ONGOING_EVENT is set by createNotification and replaced only on completion, so this
     * check tells an unfinished sync from a finished one.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        // Only a notification still in progress is removed. A finished one stays, so it can still
        // open the results.
        if (mNotification != null && (mNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            dismissNotification();
        }
        mWorkManager.stop();
        super.onDestroy();
    }

    private void enqueueSyncRunnable() {
        // Only the first caller can flip mRunning from false to true, so repeated startSync calls
        // or auto-sync intents never queue the same runnable twice. Nothing is queued until onStart
        // has created mSyncRunnable for a sync action.
        if (mSyncRunnable != null && !mWorkManager.contains(mSyncRunnable) && mSyncRunnable.mRunning.compareAndSet(false, true)) {
            mWorkManager.enqueue(mSyncRunnable);
        }
    }

    public void cancel() {

    }

    /**
     * One sync run. It performs optional login and a property exchange, then a contact sync, then
     * a media sync, then reports the result and stops the service.
     */
    private class SyncInBackground implements Runnable {
        private SyncResults mSyncResult;
        /**
         * Reported in the SMS acknowledgement. It changes to "success" only after every step has
         * finished without throwing.
         */
        private String mResult = "failure";
        private Thread mSyncThread;

        /**
         * Read and set only by enqueueSyncRunnable, which uses it to keep the runnable from being
         * queued twice.
         */
        public AtomicBoolean mRunning = new AtomicBoolean(false);

        public SyncInBackground(int id) {
            Log.d(TAG, "Creating a new sync thread with id: " + id);
        }

        public void run() {
            ApplicationManager app = ApplicationManager.getInstance();
            try {
                // The thread is recorded first so that cancel can interrupt it.
                mSyncThread = Thread.currentThread();

                // A failed login is reported through onError with the silent-provision error code,
                // but the sync still goes on.
                if (mSilentProvision) {
                    AccountModule accountModule = (AccountModule) app.retrieveModule(AccountModule.class);
                    try {
                        accountModule.performLogin(false, null);
                    } catch (LoginException e) {
                        s_logger.error("Failed to do login", e);
                        mCallback.onError(e.getMessage(), ErrorCodes.ERROR_CODE_SILENT_PROVISION_FAILED, e.getOperation());
                    }
                }

                // Get the content to sync from preferences
                int contentToSync = mAppPrefs.getSyncContent();
                ConfigurationModule configModule = (ConfigurationModule) app.retrieveModule(ConfigurationModule.class);
                // A property exchange runs before every sync. Any exception it throws ends the run
                // through the catch blocks below.
                configModule.performPropertyExchange(false, true, mAppPrefs, null, false, null);

                SyncDirection syncDirection = null;
                // The stored action defaults to the restore key. Any value other than the backup
                // key means Restore.
                String syncType = mAppPrefs.get("com.renratro.android.intent.intent.action.preference", "com.renratro.android.intent.MAIN_MENU_RESTORE");
                if (syncType != null) {
                    if ("com.renratro.android.intent.MAIN_MENU_BACKUP".equals(syncType)) {
                        syncDirection = SyncDirection.Backup;
                    } else {
                        syncDirection = SyncDirection.Restore;
                    }
                }

                // contentToSync is a bit mask: 1 selects contacts, and 2, 4 and 8 select audio,
                // images and video. For example, 5 runs the contact sync and then a media sync of
                // images only, while 1 runs contacts alone, since 1 > 1 is false.
                if ((contentToSync & 1) == 1) {
                    Hashtable<String, Object> options = new Hashtable<String, Object>();
                    String excludeAccountType = mAppPrefs.getExcludeAccountType();
                    if (excludeAccountType != null) {
                        options.put("OptionKeyContactExcludeAccountTypes", excludeAccountType);
                    }
                    SimContactDao simContactDao = mAppPrefs.getExcludeAccountSimContact();
                    if (simContactDao != null) {
                        options.put("OptionKeyContactSimContacts", simContactDao);
                    }

                    // Do contact backup or restore according to the backup type in pref.
                    mSyncResult = null;
                    // The manager getters return null when the subclass factory returns null. In
                    // that case no contact sync happens and mSyncResult stays null.
                    if (mFullSync) {
                        FullContactSynchronizationManager syncMgr = getFullContactSynchronizationManager();
                        if (syncMgr != null) {
                            syncMgr.scan(options);
                            mSyncResult = syncMgr.sync(syncDirection, true);
                        }
                    } else {
                        DifferentialContactSynchronizationManager syncMgr = getDifferentialContactSynchronizationManager();
                        if (syncMgr != null) {
                            syncMgr.scan(options);
                            mSyncResult = syncMgr.sync(syncDirection, true);
                        }
                    }

                    // Only this contact branch writes the last sync time. A run that syncs media
                    // only leaves it unchanged.
                    if (mSyncResult != null) {
                        mAppPrefs.setLastSyncTime(new Date());
                        mAppPrefs.setNumContactsSaved(mSyncResult.mTotalNumContacts);
                        mAppPrefs.setNumContactsCreatedInServer(mSyncResult.mContactCreateServer);
                        mAppPrefs.setNumContactsUpdatedInServer(mSyncResult.mContactUpdateServer);
                        mAppPrefs.setNumContactsDeletedInServer(mSyncResult.mContactDeleteServer);
                        mAppPrefs.setNumContactsCreatedInMobile(mSyncResult.mContactCreateClient);
                        mAppPrefs.setNumContactsUpdatedInMobile(mSyncResult.mContactUpdateClient);
                        mAppPrefs.setNumContactsDeletedInMobile(mSyncResult.mContactDeleteClient);
                    }
                }

                // Media sync needs external storage mounted. Otherwise it is skipped without any
                // error, and the run still completes.
                if ((contentToSync > 1) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    if ((contentToSync & 2) == 2) {
                        uris.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    }
                    if ((contentToSync & 4) == 4) {
                        uris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    if ((contentToSync & 8) == 8) {
                        uris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    }

                    // Scan through local files
                    Hashtable<String, Object> options = new Hashtable<String, Object>();
                    options.put("OptionKeyMediaUriList", uris);

                    FileSynchronizationManager syncMgr = getFileSynchronizationManager();
                    if (syncMgr != null) {
                        syncMgr.scan(options);
                        // The file result replaces any contact result, so when both run,
                        // onComplete receives the file result. The per-type counters are saved
                        // only for the types selected in the mask.
                        mSyncResult = syncMgr.sync(syncDirection, false);
                        if ((contentToSync & 2) == 2) {
                            mAppPrefs.setNumAudiosSaved(mSyncResult.mNumTotalAudios);
                            mAppPrefs.setNumAudiosCreatedInMobile(mSyncResult.mAudioAddClient);
                            mAppPrefs.setNumAudiosDeletedInMobile(mSyncResult.mAudioDeleteClient);
                            mAppPrefs.setNumAudiosCreatedInServer(mSyncResult.mAudioAddServer);
                            mAppPrefs.setNumAudiosDeletedInServer(mSyncResult.mAudioDeleteServer);
                        }

                        if ((contentToSync & 4) == 4) {
                            mAppPrefs.setNumImagesSaved(mSyncResult.mNumTotalImages);
                            mAppPrefs.setNumImagesCreatedInMobile(mSyncResult.mImageAddClient);
                            mAppPrefs.setNumImagesDeletedInMobile(mSyncResult.mImageDeleteClient);
                            mAppPrefs.setNumImagesCreatedInServer(mSyncResult.mImageAddServer);
                            mAppPrefs.setNumImagesDeletedInServer(mSyncResult.mImageDeleteServer);
                        }

                        if ((contentToSync & 8) == 8) {
                            mAppPrefs.setNumVideosSaved(mSyncResult.mNumTotalVideos);
                            mAppPrefs.setNumVideoCreatedInMobile(mSyncResult.mVideoAddClient);
                            mAppPrefs.setNumVideoDeletedInMobile(mSyncResult.mVideoDeleteClient);
                            mAppPrefs.setNumVideoCreatedInServer(mSyncResult.mVideoAddServer);
                            mAppPrefs.setNumVideoDeletedInServer(mSyncResult.mVideoDeleteServer);
                        }
                        // Broadcasts a media-scanner request after a file sync, so restored files
                        // can be picked up by the media store.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://sdcard"));
                        sendBroadcast(intent);
                    }
                }

                mResult = "success";
                // mSyncResult may be null when nothing was selected or no manager was available.
                // That null is still passed on and carried as the parcelable extra.
                mCallback.onComplete(mSyncResult);
            } catch (SyncCancelledException sce) {
                mResult = "failure";
                s_logger.debug("User cancelled sync");
            } catch (OutOfSpaceException oe) {
                s_logger.error("Failed to sync", oe);
                mResult = "failure";
                try {
                    mCallback.onError(oe.getMessage(), oe.getErrorCode(), oe.getOperation());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } catch (SyncException se) {
                s_logger.error("Failed to sync", se);
                mResult = "failure";
                try {
                    mCallback.onError(se.getMessage(), se.getErrorCode(), se.getOperation());
                } catch (RemoteException e) {
                    s_logger.error("Failed to callback error", e);
                }
            } catch (Throwable t) {
                s_logger.error("Failed to sync", t);
                try {
                    mCallback.onError(t.getMessage(), null, null);
                } catch (RemoteException e) {
                    s_logger.error("Failed to callback error", e);
                }
            } finally {
                // The acknowledgement is sent only when the start intent carried the SMS-invoked
                // extra. It reports whatever mResult ended as, and an ack failure is only logged.
                if (mSendAck) {
                    AckModule ackModule = (AckModule) app.retrieveModule(AckModule.class);
                    try {
                        ackModule.performSmsAck("sync", mResult, null, System.currentTimeMillis(), true);
                    } catch (BaseException e) {
                        s_logger.error("Failed to ack", e);
                    }
                }
                if (mSyncCancelled && mUICallback != null) {
                    try {
                        mUICallback.syncCancelled();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // The next sync intent creates a new runnable. The service stops after every run,
                // whether it succeeded or failed.
                BaseSyncService.this.mSyncRunnable = null;
                BaseSyncService.this.stopSelf();
            }
        }

        /**
         * Before run starts, only the flag is set. Once run has started, the worker thread is also
         * interrupted.
         */
        public void cancel() {
            mSyncCancelled = true;
            // The worker thread is only known once run() has started
            if (mSyncThread != null) {
                mSyncThread.interrupt();
            }
        }
    }

    /**
     * Property exchange on its own. A failure is only printed, and the service is stopped unless a
     * sync runnable exists.
     */
    private class CheckIn implements Runnable {

        public void run() {
            ConfigurationModule configModule = (ConfigurationModule) ApplicationManager.getInstance().retrieveModule(ConfigurationModule.class);
            try {
                configModule.performPropertyExchange(false, true, mAppPrefs, null, false, null);
            } catch (PropertyExchangeException e) {
                e.printStackTrace();
            } finally {
                // A sync still pending or running stops the service itself when it ends.
                if (mSyncRunnable == null) {
                    BaseSyncService.this.stopSelf();
                }
            }
        }
    }

    /**
     * The notification is shown only when the features manager approves the "sync" action and the
     * subclass gives a layout of 0 or more. Returning -1 from getNotificationLayout turns it off.
     */
    private void createNotification() {
        if (getFeaturesManager(getApplicationContext()).actionApprovedForSubLevel("sync") && getNotificationLayout() > -1) {

            mNotification = new Notification();
            mRemoteView = new RemoteViews(getPackageName(), getNotificationLayout());
            mNotification.icon = getNotificationIcon();
            mNotification.contentView = mRemoteView;
            Intent i = new Intent(getApplicationContext(), getSyncActivity());
            // Tapping brings the existing sync activity forward instead of starting a new copy.
            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across repeated
            // calls.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.contentIntent = pi;
            // The ongoing flag keeps the entry fixed while the sync runs. onDestroy uses it to
            // decide whether to remove the notification.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * Callers must have a notification. The only caller checks mRemoteView, which is set together
     * with mNotification.
     */
    private void updateNotification() {
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Replaces the tap target and the flags, then reposts under the same id. It does nothing when
     * no notification was created.
     */
    private void updateNotificationPendingIntent(Intent i, int flags) {
        if (mNotification != null) {
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.contentIntent = pi;

            mNotification.flags = flags;
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * mNotification is not cleared here, so onDestroy can still read its flags after a dismissal.
     */
    private void dismissNotification() {
        if (mNotification != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * These three getters create their manager once through the subclass factory and cache it. A
     * null from the factory is not cached, so the next call tries again.
     */
    public FullContactSynchronizationManager getFullContactSynchronizationManager() {
        if (fullContactSynchronizationManager == null) {
            fullContactSynchronizationManager = createFullContactSynchronizationManager();
        }

        return fullContactSynchronizationManager;
    }

    public DifferentialContactSynchronizationManager getDifferentialContactSynchronizationManager() {
        if (differentialContactSynchronizationManager == null) {
            differentialContactSynchronizationManager = createDifferentialContactSynchronizationManager();
        }

        return differentialContactSynchronizationManager;
    }

    public FileSynchronizationManager getFileSynchronizationManager() {
        if (fileSynchronizationManager == null) {
            SynchronizationManager synchronizationManager = createFileSynchronizationManager();
            // A factory result that is not a FileSynchronizationManager, null included, leaves the
            // field null, and run then skips the media sync.
            if (synchronizationManager instanceof FileSynchronizationManager) {
                fileSynchronizationManager = (FileSynchronizationManager) synchronizationManager;
            }
        }

        return fileSynchronizationManager;
    }

    /**
     * Looks the DAO up through the ApplicationManager module registry on each call.
     */
    protected JabberServiceDao getJabberServiceDao() {
        return (JabberServiceDao) ApplicationManager.getInstance().retrieveModule(JabberServiceDao.class);
    }

    protected abstract FullContactSynchronizationManager createFullContactSynchronizationManager();

    protected abstract DifferentialContactSynchronizationManager createDifferentialContactSynchronizationManager();

    protected abstract SynchronizationManager createFileSynchronizationManager();

    protected abstract SyncResourceBundle getSyncResourceBundle();

    protected abstract BaseFeaturesManager getFeaturesManager(Context context);

    /**
     * getWipeService and getAlarmReceiver may return null, which makes OnStop skip the wipe or the
     * alarm.
     */
    protected abstract Class<?> getWipeService();

    protected abstract Class<?> getAlarmReceiver();

    protected abstract Class<?> getSyncResultActivity();

    protected abstract Class<?> getSyncFailedActivity();

    protected abstract Class<?> getSyncActivity();

    protected abstract int getNotificationIcon();

    protected abstract int getRemoteViewTextId();

    protected abstract int getRemoteViewProgressBarId();

    /**
     * Any value below 0 stops createNotification from building a notification.
     */
    protected abstract int getNotificationLayout();

    /**
     * Turns contact-manager progress into percentages on the contacts slot of the per-type arrays,
     * and passes status text through as event text.
     */
    private final class ContactSynchronizationManagerCallback extends SynchronizationManagerCallback {

        @Override
        public void onComplete() {
            // Nothing to do
        }

        @Override
        public void updateProgress(int progress, int total) {
            // Integer percentage, for example progress 37 of total 150 gives 3700 / 150 = 24.
            // total must be non-zero, since a zero divisor throws ArithmeticException.
            int percentage = (progress * 100) / total;
            try {
                // The maximum is reset to 100 on every update, so the per-type maximum for
                // contacts is 100 from the first update onward.
                mCallback.setProgressMaxByContentType(100, ContentTypes.CONTACTS);
                mCallback.onProgressUpdateByContentType(percentage, ContentTypes.CONTACTS);
            } catch (RemoteException remoteException) {
                s_logger.warn("Unable to update contact sync progress.", remoteException);
            }
        }

        @Override
        public void updateStatusMessage(String statusMessage) {
            try {
                mCallback.onEventTextChange(statusMessage);
            } catch (RemoteException remoteException) {
                s_logger.warn("Unable to update contact sync status message.", remoteException);
            }
        }
    }

    /**
     * File-manager progress is handled the same way, except that no per-type maximum is set.
     */
    private final class FileSynchronizationManagerCallback extends SynchronizationManagerCallback {

        @Override
        public void onComplete() {
            // Nothing to do
        }

        @Override
        public void updateProgress(int progress, int total) {
            int percentage = (progress * 100) / total;
            try {
                // Reports to slot 4 of the per-type arrays, which sits within the nine slots
                // created in onCreate.
                mCallback.onProgressUpdateByContentType(percentage, 4);
            } catch (RemoteException remoteException) {
                s_logger.warn("Unable to update file sync progress.", remoteException);
            }
        }

        @Override
        public void updateStatusMessage(String statusMessage) {
            try {
                mCallback.onEventTextChange(statusMessage);
            } catch (RemoteException remoteException) {
                s_logger.warn("Unable to update file sync status message.", remoteException);
            }
        }
    }
}
