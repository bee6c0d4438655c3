package com.renratro.android.wipe.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Contacts;
import android.provider.ContactsContract;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.util.AccountsUtil;
import com.renratro.android.common.util.SmsUtil;
import com.renratro.android.exception.QueueException;
import com.renratro.android.util.ExceptionUtil;

import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Wipes the phone's contacts. Master sync is turned off first, so the deletions are not pushed to
 * the accounts, and contacts are deleted as a normal caller, so account contacts are only flagged
 * deleted and BaseRestoreService can undelete them after the unlock.
 */
public abstract class BaseWipeService extends IntentService {
	
	private static final Logger sLogger = LoggerFactory.getLogger(BaseWipeService.class);
	
	/* Operations per applyBatch call */
	private static final int BATCH_SIZE = 100;
	
	protected AppPrefs mAppPrefs;
	
	public BaseWipeService() {
		super("WipeServiceThread");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAppPrefs = new AppPrefs(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			
			//Remembers whether master sync was on, so RestoreService can turn it back on
			try {
				
				AccountsUtil.disableMasterSync(mAppPrefs);
			} catch(Exception e) {
				
				sLogger.error("Error disabling master sync", e);
			}
			
			String status = "success";
			String content = "wipe=on";
			try {
				
				if(doBatchWipe())
					batchDeleteContacts();
				else
					getContentResolver().delete(getDeleteContactsUri(), null, null);
			} catch(Throwable t) {
				
				sLogger.error("Failed to delete contacts", t);
				status = "failure";
				content = "Failed to wipe: " + ExceptionUtil.getStackTraceAsString(t);
			}
			
			cancelBackupAlarm();
			
			if(storeRecentEventsEnabled())
				mAppPrefs.setLastRecoveryEvent(getWipeRecentEventString());
			
			try {
				
				//Queued only; the ack service is started by class below
				SmsUtil.queueAck(getApplicationContext(), new SmsUtil.AckDTO("wipe", status, content, System.currentTimeMillis()));
				AppState.acquireLock(getApplicationContext(), "com.renratro.android.wakelock.sms.ack.service", PowerManager.PARTIAL_WAKE_LOCK);
				startService(new Intent(getApplicationContext(), getSmsAckService()));
			} catch(QueueException e) {
				
				sLogger.error("Failed to queue ack", e);
			}
			
			if(intent != null && intent.getBooleanExtra("com.renratro.android.extra.reset.application", false))
				AppState.resetEverything(getApplicationContext());
			
		} finally {
			
			AppState.releaseLock("com.renratro.android.wakelock.wipe.service");
		}
	}
	
	/**
	 * Deletes every raw contact, without the sync adapter flag, in batches of BATCH_SIZE.
	 */
	private void batchDeleteContacts() throws Exception {
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, 
				new String[] { ContactsContract.RawContacts._ID }, "deleted = 0", null, null);
		try {
			
			while(c.moveToNext()) {
				
				ops.add(ContentProviderOperation.newDelete(
						ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, c.getLong(0))).build());
				if(ops.size() == BATCH_SIZE) {
					
					getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					ops.clear();
				}
			}
		} finally {
			
			c.close();
		}
		
		if(ops.size() > 0)
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}
	
	@SuppressWarnings("deprecation")
	private Uri getDeleteContactsUri() {
		
		return AppState.getSDKVersion() <= Build.VERSION_CODES.ECLAIR ? Contacts.People.CONTENT_URI : ContactsContract.RawContacts.CONTENT_URI;
	}
	
	/**
	 * The service that sends the queued wipe ack to the server
	 * @return the ack service class
	 */
	protected abstract Class<?> getSmsAckService();
	
	/**
	 * Returns true to delete the contacts with applyBatch (SDK 5 and above)
	 * @return whether to delete in batches
	 */
	protected abstract boolean doBatchWipe();
	
	/**
	 * Cancels the automatic backup alarm, so the emptied phone is not backed up to the server
	 */
	protected abstract void cancelBackupAlarm();
	
	/**
	 * The alarm receiver of the application
	 * @return the alarm receiver class
	 */
	protected abstract Class<?> getAlarmReceiver();
	
	/**
	 * Returns true if the wipe should be kept as the last recovery event
	 * @return whether to store the event
	 */
	protected abstract boolean storeRecentEventsEnabled();
	
	/**
	 * @return the recent event text stored for a wipe
	 */
	protected abstract String getWipeRecentEventString();
}
