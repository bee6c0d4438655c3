/*
 * Lets SyncAsyncTask reach the service's identifiers, binder and completion step.
 */
package com.renratro.android.sync.service;

public interface SyncBackupServiceCallback
{
    String getExtraIdentifier();
    String getGenericIdentifier();
    SyncBackupBinder getSyncBackupBinder();
    void onComplete();
}
