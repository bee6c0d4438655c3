/*
 * Runs the contact part of a sync task. scan builds either a full or a differential contact
 * synchronization manager, hands it the exclusion options stored in the app preferences and asks
 * it to scan. storeSyncResults writes the resulting time and counts back into those preferences.
 */
package com.renratro.android.contactsync.tasks;

import android.content.Context;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.contactsync.ContactSynchronizationManager;
import com.renratro.android.contactsync.differential.DifferentialContactSynchronizationManager;
import com.renratro.android.contactsync.full.FullContactSynchronizationManager;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.dao.SimContactDao;
import com.renratro.android.sync.SyncResults;
import com.renratro.android.sync.SynchronizationManager;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncException;
import com.renratro.android.sync.tasks.AbstractSyncTask;

import java.util.Date;
import java.util.Hashtable;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ContactSyncTask extends AbstractSyncTask {
	private final Logger logger = LoggerFactory.getLogger(ContactSyncTask.class);

    @Override
    protected SynchronizationManager scan(Context context, boolean firstScan, SynchronizationManagerCallback synchronizationManagerCallback) {
    	ContactSynchronizationManager synchronizationManager;
    	
    	JabberServiceDao jabberServiceDao = (JabberServiceDao) ApplicationManager.getInstance().retrieveModule(JabberServiceDao.class);
        // A first scan uses the full manager and every later scan uses the differential one; both
        // get the same context, callback and jabber service module.
        if (firstScan) {
        	synchronizationManager = new FullContactSynchronizationManager(context, synchronizationManagerCallback, jabberServiceDao, null);
        } else {
        	synchronizationManager = new DifferentialContactSynchronizationManager(context, synchronizationManagerCallback, jabberServiceDao, null);
        }
        
        // An option is added only when its preference holds a value, so the table may be empty
        // when scan receives it.
        Hashtable<String, Object> scanOptions = new Hashtable<String, Object>();
        AppPrefs appPrefs = new AppPrefs(context);
        String contactExcludeAccountTypes = appPrefs.getExcludeAccountType();
        if (contactExcludeAccountTypes != null) {
            scanOptions.put(ContactSynchronizationManager.OPTION_KEY_CONTACT_EXCLUDE_ACCOUNT_TYPES, contactExcludeAccountTypes);
        }
        SimContactDao simContactDao = appPrefs.getExcludeAccountSimContact();
        if (simContactDao != null) {
            scanOptions.put(ContactSynchronizationManager.OPTION_KEY_CONTACT_SIM_CONTACTS, simContactDao);
        }
        
        try {
            synchronizationManager.scan(scanOptions);
        } catch (SyncException e) {
            logger.error("Unable to scan contacts.", e);
            // A failed scan is logged and reported by returning null instead of passing the
            // exception on.
            synchronizationManager = null;
        }
        
        return synchronizationManager;
    }
    
    @Override
    protected void storeSyncResults(Context context, SyncResults syncResults, boolean firstSync) {
    	AppPrefs appPrefs = new AppPrefs(context);
    	// The time recorded is when the results are stored, not when the scan began.
    	appPrefs.setLastSyncTime(new Date());
    	appPrefs.setNumContactsSaved(syncResults.mTotalNumContacts);
    	appPrefs.setNumContactsCreatedInServer(syncResults.mContactCreateServer);
    	appPrefs.setNumContactsUpdatedInServer(syncResults.mContactUpdateServer);
    	appPrefs.setNumContactsDeletedInServer(syncResults.mContactDeleteServer);
    	appPrefs.setNumContactsCreatedInMobile(syncResults.mContactCreateClient);
    	appPrefs.setNumContactsUpdatedInMobile(syncResults.mContactUpdateClient);
    	appPrefs.setNumContactsDeletedInMobile(syncResults.mContactDeleteClient);
        // The backup-complete flag is set only after a first sync; a later sync leaves it as it
        // is.
        if (firstSync) {
        	appPrefs.setBackupComplete(true);
        }
    }
}
