package com.renratro.android.sync;

import com.renratro.android.sync.SyncResults;

/**
 * Sync progress reported by the sync managers to the sync service, and by the service to the
 * screen bound to it. contentType indexes the per-type arrays of the service.
 */
interface ISyncCallback {
    void onProgressUpdate(int percentage);
    void onProgressUpdateWithText(int percentage, String event);
    void onEventTextChange(String event);
    void onProgressUpdateByContentType(int num, int contentType);
    void onProgressUpdateTime(int time);
    void onProgressUpdateNumber(int num, int contentType);
    void setProgressMax(int maxValue);
    void setProgressMaxByContentType(int max, int contentType);
    void setNumberMax(int max, int contentType);
    void onError(String errorMessage, String errorCode, String operation);
    void onComplete(in SyncResults syncResults);
    void onCancel();
    void syncCancelled();
}
