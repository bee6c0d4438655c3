package com.renratro.android.wipe.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.app.state.AppState;
import com.renratro.android.common.util.AccountsUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseRestoreService extends IntentService {
	
	private static final String TAG = BaseRestoreService.class.getSimpleName();
    private static final Logger sLogger = LoggerFactory.getLogger(BaseRestoreService.class);
	
	protected AppPrefs mAppPrefs;
	
	public BaseRestoreService() {
		super("RestoreCloudContactsThread");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Created here, before super.onStart queues the intent, so onHandleIntent and doWork can
		// read it.
		mAppPrefs = new AppPrefs(this);
        
    	//Check to see if another service is installed
		Intent sync = new Intent("com.renratro.android.intent.sync");
        // When nothing answers the sync action, clear flag 16, the same flag wipePhone sets once a
        // wipe has started.
        List<ResolveInfo> services = getPackageManager().queryIntentServices(sync, 0);
        if(services == null || services.size() == 0)
        	mAppPrefs.removeAppState(AppConstants.STATE_WIPE);
		super.onStart(intent, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			
			//On SDK version 5 and above, allow intents to be re-sent if they fail
			if(AppState.getSDKVersion() >= Build.VERSION_CODES.ECLAIR) {
				try {
					
					Class<?> intentService = Class.forName("android.app.IntentService");
					// If this lookup fails, the error is logged and doWork still runs.
					Method m = intentService.getMethod("setIntentRedelivery", Boolean.TYPE);
					m.invoke(this, true);
				}
				catch(Exception e) { 
										
					sLogger.error("Problem getting the service", e);
				}
	            // Below SDK 5 there is no undelete and no master sync, only the sync service
	            // start.
	            doWork(intent);
			}
			
			//Invoke any auto-sync service that we have
			if(getPropertyExchangeSyncService() != null) {
				
				Intent syncIntent = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
				AppState.acquireLock(getApplicationContext(), "com.renratro.android.wakelock.property.exchange.service", 
						PowerManager.PARTIAL_WAKE_LOCK);
				startService(syncIntent);
			}
            
		} finally {
			// Runs on every path, including when doWork or startService throws.
			AppState.releaseLock("com.renratro.android.wakelock.restore.service");
		}
	}
    
    protected void doWork(Intent intent) {
		//Undelete contacts if they are deleted
		String accountInClause = null;
		try {
			
    		//Reflection to get the account names to search in the select clause.
    		Class<?> am = Class.forName("android.accounts.AccountManager");      	
    		Class<?> acc = Class.forName("android.accounts.Account");
    		  		
    		Method getMethod = am.getMethod("get", Context.class);
    		Method getAccountsMethod = am.getMethod("getAccounts", new Class[] {});  
    		
    		Object accountManagerInstance = getMethod.invoke(null, getApplicationContext());
    		
    		Object [] accountsArr = (Object[]) getAccountsMethod.invoke(accountManagerInstance);	    		
    		Field nameField = acc.getField("name");

    		sLogger.debug("There are " + accountsArr.length + " accounts on this device");
    		// Accounts a and b's give " IN ('a', 'b''s')". With no accounts accountInClause stays null
    		// and no update runs; a null name becomes 'null'.
    		for(int i = 0; i < accountsArr.length; i++) {
    			
    			if(i == 0)
    				accountInClause = " IN (";
    			
    			accountInClause += "'";
    			final String accName = (String) nameField.get(accountsArr[i]);
    			//Escape quotes so the name stays a single SQL literal
    			accountInClause += accName != null ? accName.replace("'", "''") : accName;
    			accountInClause += "'";
    			
    			accountInClause += ", ";
    			// On the last account, drop the trailing ", " and close the list.
    			if(i == accountsArr.length-1) {
    				
    				accountInClause = accountInClause.substring(0, accountInClause.length()-2);
    				accountInClause += ")";
    			}
    		}
    		
    	} catch(Exception e) {
    		
			sLogger.error("Having problem with reflection!", e);
			// Any reflection failure leaves accountInClause null, which skips the update.
			accountInClause = null;
    	}
		
		
		if(accountInClause != null) {
			
			String selectClause = "deleted = 1";
			
			if(accountInClause != null) {
				
				selectClause += " AND account_name" + accountInClause;
				sLogger.debug("Select cluase: " + selectClause);
			}
			
			try {

				ContentValues values = new ContentValues();
				values.put("deleted", 0);	  			

				Class<?> rawContacts = Class.forName("android.provider.ContactsContract$RawContacts");
				Field uriField = rawContacts.getField("CONTENT_URI");

				Uri uri = ((Uri) uriField.get(null)).buildUpon().build();
				// Clears the deleted mark on matching raw contacts. Failures are ignored, and
				// master sync below still runs.
				getContentResolver().update(uri, values, selectClause, null);			
			} catch(Exception e) {  				
			}
		}
		
		//Enable master sync, if the user set it that way
		if(mAppPrefs.getEnableGlobalSyncSettings()) {
			
			try {
				
				AccountsUtil.enableMasterSync(mAppPrefs);
			} catch(Exception e) {
				
				sLogger.error("Error enabling master sync", e);
			}
		}
    }

	
	/**
	 * Gets a service that will perform any account level sync
	 * @return the service class, or null if there is none
	 */
	protected abstract Class<?> getPropertyExchangeSyncService();
}
