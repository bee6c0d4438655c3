/*
 * Builds queries against the Android contacts provider and runs a two-phase contact sync with the
 * server. scan() reads the exclude-account-types and SIM options and has the subclass build
 * ContactSyncResults for that selection. It then stores a content producer, which sync() later
 * streams as the body of a "sync" POST. sync() parses the server's summary and posts an "ack", or
 * an "ack-cancel" if cancellation is detected, carrying the server's ack list. It then totals
 * client and server counts and lets the subclass update its sync database. scan() must run before
 * sync(), because the stored producer is the only state passed between them.
 */
package com.renratro.android.contactsync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.contactsync.results.ContactSyncResults;
import com.renratro.android.contactsync.results.DifferentialSyncResults;
import com.renratro.android.contactsync.results.FullSyncResults;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.dao.SimContactDao;
import com.renratro.android.sync.ErrorCodes;
import com.renratro.android.sync.SyncDirection;
import com.renratro.android.sync.SyncResults;
import com.renratro.android.sync.SyncSummary;
import com.renratro.android.sync.SynchronizationManager;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Hashtable;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;

/**
 * The <code>ContactSynchronizationManager</code> class provides a basic structure for
 * implementing contact synchronization.
 * 
 */
abstract public class ContactSynchronizationManager extends SynchronizationManager {
	//-----------------------------------------------------------------------------------------------
	// Constants & Enumerations
	//-----------------------------------------------------------------------------------------------
	public static final String OPTION_KEY_CONTACT_EXCLUDE_ACCOUNT_TYPES = "OptionKeyContactExcludeAccountTypes";
	/**
	 * Key in the scan options map whose value is used only when it is a SimContactDao; any other
	 * value is ignored.
	 */
	public static final String OPTION_KEY_CONTACT_SIM_CONTACTS = "OptionKeyContactSimContacts";

	/**
	 * Column positions in the projection from generateContactSyncColumns: _ID first, VERSION
	 * second, so code reading the cursor depends on that order.
	 */
	protected static final int CONTACT_ID_INDEX = 0;
	protected static final int CONTACT_VERSION_INDEX = 1;

    /**
     * Column positions in the projection from generateGroupSyncColumns, in the same _ID then
     * VERSION order.
     */
    protected static final int GROUP_ID_INDEX = 0;
    protected static final int GROUP_VERSION_INDEX = 1;
    
	//-----------------------------------------------------------------------------------------------
	// Variables
	//-----------------------------------------------------------------------------------------------
	private final Logger logger = LoggerFactory.getLogger(ContactSynchronizationManager.class);

	/**
	 * Written by scan() and read by sync(); it stays null until scan has run, and sync() rejects a
	 * null producer with a SyncException.
	 */
	private ContactSyncContentProducer contactSyncContentProducer;

	//-----------------------------------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------------------------------

	protected ContactSynchronizationManager(Context context, SynchronizationManagerCallback synchronizationManagerCallback,
			JabberServiceDao jabberServiceDao, BaseResourceBundle resourceBundle) {
		super(context, synchronizationManagerCallback, jabberServiceDao, resourceBundle);
	}

    //-----------------------------------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------------------------------
	protected ResponseHandler<SyncSummary> createContactSyncResponseHandler(Context context,
			SynchronizationManagerCallback synchronizationManagerCallback, String validAccountTypes) {
		// The returned handler turns the sync response into a SyncSummary; sync() passes the valid
		// account types taken from application preferences.
		return new ContactSyncResponseHandler(context, synchronizationManagerCallback, validAccountTypes);
	}

	/**
	 * Combines the overridable URI, projection and selection into one query; no selection
	 * arguments are passed, so every filter value is written into the selection text, and the null
	 * sort order leaves ordering to the provider.
	 */
	protected Cursor generateSyncContactsCursor(SimContactDao simContactDao, String excludeAccountTypes) {
		Uri uri = getContactSyncContentUri();
		String[] projection = generateContactSyncColumns();
		String selection = generateContactSyncWhereClause(excludeAccountTypes, simContactDao);

		return getContext().getContentResolver().query(uri, projection, selection, null, null);
	}

	protected Uri getContactSyncContentUri() {
		return ContactsContract.RawContacts.CONTENT_URI;
	}

	protected String[] generateContactSyncColumns() {
		return new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION };
	}

	/**
	 * Example: with excludeAccountTypes "a\nb" and no SIM dao the result is "deleted = 0 AND
	 * (account_type NOT IN ('a', 'b') OR account_type IS NULL)".
	 */
	protected String generateContactSyncWhereClause(String excludeAccountTypes, SimContactDao simContactDao) {
		StringBuffer whereClauseBuffer = new StringBuffer(ContactsContract.RawContacts.DELETED);
		whereClauseBuffer.append(" = 0");

			// A null or empty list adds no account filter; the IS NULL branch keeps raw contacts
			// with no account type, which NOT IN alone would drop because a comparison with NULL
			// is not true.
			if (excludeAccountTypes != null && excludeAccountTypes.length() > 0) {
			// Prepare the exclusion where clause
				whereClauseBuffer.append(" AND (");
				whereClauseBuffer.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
				whereClauseBuffer.append(" NOT IN (");
			whereClauseBuffer.append(QueryUtil.generateExcludeAccountTypes(excludeAccountTypes));
				whereClauseBuffer.append(") OR ");
				whereClauseBuffer.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
				whereClauseBuffer.append(" IS NULL)");
			}

		// A row is kept only if both its account name and its account type differ from the SIM
		// account's values; IS NOT counts a missing (NULL) value as different.
		if (simContactDao != null) {
			whereClauseBuffer.append(" AND (");
			whereClauseBuffer.append(ContactsContract.RawContacts.ACCOUNT_NAME);
			whereClauseBuffer.append(" IS NOT \"");
			whereClauseBuffer.append(simContactDao.account_name);
			whereClauseBuffer.append("\" AND ");
			whereClauseBuffer.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
			whereClauseBuffer.append(" IS NOT \"");
			whereClauseBuffer.append(simContactDao.account_type);
			whereClauseBuffer.append("\")");
		}

		return whereClauseBuffer.toString();
	}

    /**
     * Same pattern as the contact cursor, selecting only groups that are not deleted and are
     * visible.
     */
    protected Cursor generateSyncGroupsCursor() {
        Uri uri = getGroupSyncContentUri();
        String[] projection = generateGroupSyncColumns();
        String selection = generateGroupSyncWhereClause();
    
        return getContext().getContentResolver().query(uri, projection, selection, null, null);
    }

    protected Uri getGroupSyncContentUri() {
        return ContactsContract.Groups.CONTENT_URI;
    }

    protected String[] generateGroupSyncColumns() {
        return new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.VERSION};
        }

    /**
     * Yields "deleted = 0 AND group_visible = 1".
     */
    protected String generateGroupSyncWhereClause() {
        StringBuffer whereClauseBuffer = new StringBuffer(ContactsContract.Groups.DELETED);
        whereClauseBuffer.append(" = 0 AND ");
        whereClauseBuffer.append(ContactsContract.Groups.GROUP_VISIBLE);
        whereClauseBuffer.append(" = 1");
    
        return whereClauseBuffer.toString();
    }

	/**
	 * Missing options, or options of the wrong type, stay null, which means no account exclusion
	 * and no SIM filter; each call replaces any previously stored producer.
	 */
	@Override
	public void scan(Hashtable<String, ?> scanOptions) throws SyncException {
		SynchronizationManagerCallback synchronizationManagerCallback = getSynchronizationManagerCallback();
		synchronizationManagerCallback.updateProgress(0, 100);
		synchronizationManagerCallback.updateStatusMessage("Scanning Contacts\ufffd");

		String excludeAccountTypes = null;
		SimContactDao simContactDao = null;

		Object excludeAccountTypesObject = scanOptions.get(OPTION_KEY_CONTACT_EXCLUDE_ACCOUNT_TYPES);
		if (excludeAccountTypesObject != null && excludeAccountTypesObject instanceof String) {
			excludeAccountTypes = (String) excludeAccountTypesObject;
		}

		Object simContactObject = scanOptions.get(OPTION_KEY_CONTACT_SIM_CONTACTS);
		if (simContactObject != null && simContactObject instanceof SimContactDao) {
			simContactDao = (SimContactDao) simContactObject;
		}

		// The subclass builds the result set first, and the producer is then created around it, so
		// sync() can later read the same results back through getContactSyncResults().
		ContactSyncResults contactSyncResults = createSyncResults(simContactDao, excludeAccountTypes);

		setContactSyncContentProducer(createContactSyncContentProducer(getContext(), contactSyncResults,
			synchronizationManagerCallback));
	}

	@Override
	public SyncResults sync(SyncDirection syncDirection, boolean automaticSync) throws SyncException,
			SyncCancelledException, ClientProtocolException, IOException {
		SynchronizationManagerCallback synchronizationManagerCallback = getSynchronizationManagerCallback();
		// Cancellation is checked before prepareForSync or any network work, so a sync cancelled
		// this early calls neither hook.
		if (synchronizationManagerCallback.isSyncCancelled()) {
			throw new SyncCancelledException("Sync has been cancelled before request to sync!");
		}

		synchronizationManagerCallback.updateProgress(0, 100);
		synchronizationManagerCallback.updateStatusMessage("Syncing Contacts\ufffd");

		// prepareForSync runs before the producer check, so it runs even when scan has not been
		// called.
		prepareForSync();
		ContactSyncContentProducer contactSyncContentProducer = getContactSyncContentProducer();
		if (contactSyncContentProducer == null) {
			String message = "Contact Sync Content Producer not properly set; Did you scan first?";
			logger.error(message);
			throw new SyncException(message, ErrorCodes.ERROR_CODE_SENDING_CONTACTS_IO, "Contact Sync");
		}

		HttpPost post = generatePostRequest("sync", "contact",
			syncDirection, automaticSync);
		// The body is written from the producer set up during scan, at the time the HTTP client
		// writes the entity.
		post.setEntity(new EntityTemplate(contactSyncContentProducer));
		HttpResponse httpResponse = submitSyncRequest(post);
		SyncSummary syncSummary;
		try {
			if (synchronizationManagerCallback.isSyncCancelled()) {
				throw new SyncCancelledException("Sync has been cancelled after request, before response handling!");
			}

			ResponseHandler<SyncSummary> responseHandler = createContactSyncResponseHandler(getContext(), synchronizationManagerCallback, getApplicationPreferences().getValidAccountTypes());
			syncSummary = responseHandler.handleResponse(httpResponse);
		} catch (Exception e) {
			httpResponse.getEntity().consumeContent();
			finishSync();
			throw e;
		}
		
		synchronizationManagerCallback.updateProgress(0, 100);
		synchronizationManagerCallback.updateStatusMessage("Receiving Contacts\ufffd");

		SyncResults syncResults = null;
		// The ack body carries the server's ack list from the parsed summary.
		ContactSyncAckContentProducer ackContentProducer = new ContactSyncAckContentProducer(syncSummary.ackList);
		try {
			// A SyncCancelledException raised here or later in this block is caught below; an
			// ack-cancel is sent and sync returns null instead of results.
			checkForSyncCancellation();

			ackServerDifferences(ackContentProducer, automaticSync, false);

			syncResults = new SyncResults();
			syncResults.mContactCreateServer = syncSummary.createCount;
			syncResults.mContactUpdateServer = syncSummary.updateCount;
			syncResults.mContactDeleteServer = syncSummary.deleteCount;

			// Client counts depend on the results type. A full sync counts every synced contact as
			// created, while a differential sync sums its lists, so 3 created, 2 updated and 1
			// deleted give a total of 6. Any other type leaves the client counts unset.
			ContactSyncResults contactSyncResults = contactSyncContentProducer.getContactSyncResults();
			if (contactSyncResults instanceof FullSyncResults) {
				FullSyncResults fullSyncResults = (FullSyncResults) contactSyncResults;
				syncResults.mContactCreateClient = fullSyncResults.getNumberOfContactsSynced();
				syncResults.mTotalNumContacts = fullSyncResults.getNumberOfContactsSynced();
			} else if (contactSyncResults instanceof DifferentialSyncResults) {
				DifferentialSyncResults differentialSyncResults = (DifferentialSyncResults) contactSyncResults;
				syncResults.mContactCreateClient = differentialSyncResults.createdContactList.size();
				syncResults.mContactUpdateClient = differentialSyncResults.updatedContactList.size();
				syncResults.mContactDeleteClient = differentialSyncResults.deletedContactList.size();
				syncResults.mTotalNumContacts = syncResults.mContactCreateClient + syncResults.mContactUpdateClient
						+ syncResults.mContactDeleteClient;
			}

			// Runs only after the ack succeeded; an ack failure throws an IOException past this
			// point, though the finally block still runs.
			updateSyncDatabase(contactSyncResults, syncSummary.ackList);

			synchronizationManagerCallback.updateProgress(100, 100);
			synchronizationManagerCallback.updateStatusMessage("Finished Syncing Contacts!");
		} catch (SyncCancelledException sce) {
			logger.warn("Contact Sync Cancelled.", sce);
			ackServerDifferences(ackContentProducer, automaticSync, true);
			return null;
		} finally {
			httpResponse.getEntity().consumeContent();
			finishSync();
		}

		return syncResults;
	}

	/**
	 * Posts the ack list with no sync direction. Any status other than 200 throws once the
	 * response body is consumed.
	 */
	protected void ackServerDifferences(ContactSyncAckContentProducer ackContentProducer, boolean automaticSync, boolean syncCancelled) throws ClientProtocolException, IOException {
		// The server is told whether the ack confirms the sync or reports a cancellation.
		String action = "ack";
		if (syncCancelled) {
			action = "ack-cancel";
		}
		HttpPost post = generatePostRequest(action,
			"contact", null, automaticSync);
		post.setEntity(new EntityTemplate(ackContentProducer));
		// Sent straight through the shared HTTP client rather than through submitSyncRequest, and
		// with no sync direction.
		HttpResponse response = getHttpClient().execute(post);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != 200) {
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			throw new ClientProtocolException(
					"Invalid status code receieved from server: " + response.getStatusLine().getStatusCode());
		}
		// On status 200 the body is consumed to release the connection.
		response.getEntity().consumeContent();
	}

	/**
	 * Hook called in sync() after the cancellation check and before the producer check and the
	 * request.
	 */
	protected abstract void prepareForSync();

	/**
	 * Called from sync() once the sync request has been submitted, also when handling the response
	 * fails.
	 */
	protected abstract void finishSync();

	/**
	 * Delegates serialization of one raw contact to ContactSyncContentProducerHelper, using this
	 * manager's context.
	 */
	protected void writeContact(long contactID, OutputStream outputStream) throws SyncCancelledException, IOException {
		ContactSyncContentProducerHelper.writeContact(getContext(), contactID, outputStream);
	}

    protected void writeGroup(long groupID, OutputStream outputStream) throws SyncCancelledException, IOException {
    	ContactSyncContentProducerHelper.writeGroup(getContext(), groupID, outputStream);
    }

	public ContactSyncContentProducer getContactSyncContentProducer() {
		return contactSyncContentProducer;
	}

	public void setContactSyncContentProducer(ContactSyncContentProducer contactSyncContentProducer) {
		this.contactSyncContentProducer = contactSyncContentProducer;
	}

	/**
	 * Called by scan() with the results from createSyncResults; the returned producer is stored
	 * for sync().
	 */
	protected abstract ContactSyncContentProducer createContactSyncContentProducer(Context context,
			ContactSyncResults contactSyncResults, SynchronizationManagerCallback synchronizationManagerCallback)
			throws SyncException;

	/**
	 * Receives the filters parsed by scan(), either of which may be null.
	 */
	protected abstract ContactSyncResults createSyncResults(SimContactDao simContactDao, String excludeAccountTypes);

	/**
	 * Called by sync() after a successful ack, with the producer's results and the server's ack
	 * list.
	 */
	protected abstract void updateSyncDatabase(ContactSyncResults contactSyncResults, Collection<SyncSummary.Ack> ackList);
}
