package com.renratro.android.backup.service;

import com.renratro.android.sync.ISyncCallback;

/**
 * The sync service as seen by the sync screen: start or cancel a sync, poll its progress, and
 * register the callback that receives progress as it happens.
 */
interface ISyncService {
    void registerCallback(ISyncCallback callback);
    void unregisterCallback(ISyncCallback callback);
    void startSync();
    void cancelSync();
    String getCurrentEvent();
    int getCurrentProgress();
    int getMaxProgress();
    int getTimeRemaining();
    int[] getMaxCountForEachType();
    int[] getCurrentCountsForEachType();
    int[] getMaxProgressForEachType();
    int[] getCurrentProgressForEachType();
}
