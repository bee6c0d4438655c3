/*
 * Runs a full contact sync. It scans every syncable raw contact and group into a FullSyncResults,
 * streams them through an anonymous FullContactSyncContentProducer, and then rebuilds the local
 * sync database from the scanned versions and the server's acknowledgements. The producer's
 * per-record writes call back into this manager's writeContact and writeGroup. Both the producer
 * and updateSyncDatabase work from the FullSyncResults that createSyncResults builds.
 */
package com.renratro.android.contactsync.full;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.contactsync.ContactSyncContentProducer;
import com.renratro.android.contactsync.ContactSynchronizationManager;
import com.renratro.android.contactsync.model.GroupVersion;
import com.renratro.android.contactsync.model.RawContactVersion;
import com.renratro.android.contactsync.results.ContactSyncResults;
import com.renratro.android.contactsync.results.FullSyncResults;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.dao.SimContactDao;
import com.renratro.android.persistent.SyncDatabase;
import com.renratro.android.sync.ErrorCodes;
import com.renratro.android.sync.SyncSummary;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Hashtable;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class FullContactSynchronizationManager extends
		ContactSynchronizationManager {
	private final Logger logger = LoggerFactory.getLogger(FullContactSynchronizationManager.class);

	public FullContactSynchronizationManager(Context context,
			SynchronizationManagerCallback synchronizationManagerCallback,
			JabberServiceDao jabberServiceDao, BaseResourceBundle resources) {
		super(context, synchronizationManagerCallback, jabberServiceDao,
				resources);
	}

	@Override
	protected ContactSyncContentProducer createContactSyncContentProducer(
			Context context, ContactSyncResults contactSyncResults,
			SynchronizationManagerCallback synchronizationManagerCallback)
			throws SyncException {
		// The producer reads the full-sync version lists, so any other results type is rejected
		// with the reading-contacts IO error code.
		if (!(contactSyncResults instanceof FullSyncResults)) {
			throw new SyncException(
					"ContactSyncResults object is not a full sync version.",
					ErrorCodes.ERROR_CODE_READING_CONTACTS_IO, "");
		}

		// The anonymous subclass only routes each record back to this manager's writeContact and
		// writeGroup, so the producer handles framing and progress while the manager produces
		// record content.
		return new FullContactSyncContentProducer(context,
				(FullSyncResults) contactSyncResults,
				synchronizationManagerCallback) {
			@Override
			protected void writeContact(final long rawContactId,
					final OutputStream os) throws SyncCancelledException,
					IOException {
				FullContactSynchronizationManager.this.writeContact(
						rawContactId, os);

			}

			@Override
			protected void writeGroup(final long groupId, final OutputStream os)
					throws SyncCancelledException, IOException {
				FullContactSynchronizationManager.this
						.writeGroup(groupId, os);

			}

		};
	}

	/**
	 * Reads the contact cursor first and then the group cursor, recording each row's id and
	 * revision, and closes each cursor once its loop ends.
	 */
	@Override
	protected ContactSyncResults createSyncResults(
			SimContactDao simContactDao, String excludeAccountTypes) {
		FullSyncResults fullSyncResults = new FullSyncResults();

		// Get all synced contacts
		Cursor c = generateSyncContactsCursor(simContactDao, excludeAccountTypes);
		int numberOfContacts = c.getCount();
		int currentContact = 0;

		SynchronizationManagerCallback synchronizationManagerCallback = getSynchronizationManagerCallback();

		synchronizationManagerCallback.updateProgress(0, numberOfContacts);
		synchronizationManagerCallback
				.updateStatusMessage("Scanning Contacts\ufffd");

		// On cancellation the loop stops and no exception is thrown, so the returned results hold
		// only the rows scanned so far.
		while (c.moveToNext()
				&& !synchronizationManagerCallback.isSyncCancelled()) {
			long rawContactId = c.getLong(CONTACT_ID_INDEX);
			int revision = c.getInt(CONTACT_VERSION_INDEX);
			fullSyncResults.addRawContactVersion(new RawContactVersion(
					rawContactId, revision));
			currentContact++;
			synchronizationManagerCallback.updateProgress(currentContact,
					numberOfContacts);
		}

		c.close();

		// Get all groups
		c = generateSyncGroupsCursor();
		int numberOfGroups = c.getCount();
		int currentGroup = 0;

		synchronizationManagerCallback.updateProgress(0, numberOfGroups);
		synchronizationManagerCallback
				.updateStatusMessage("Scanning Groups\ufffd");

		// Groups follow the same rule: cancellation ends the scan early and the results stay
		// partial.
		while (c.moveToNext()
				&& !synchronizationManagerCallback.isSyncCancelled()) {
			long groupId = c.getLong(GROUP_ID_INDEX);
			int revision = c.getInt(GROUP_VERSION_INDEX);
			fullSyncResults.addGroupVersion(new GroupVersion(groupId, revision));
			currentGroup++;
			synchronizationManagerCallback.updateProgress(currentGroup,
					numberOfGroups);
		}

		c.close();

		return fullSyncResults;
	}

	@Override
	protected void finishSync() {
		if(logger.isDebugEnabled())
			logger.debug("Finishing sync");
	}

	@Override
	protected void prepareForSync() {
		if(logger.isDebugEnabled())
			logger.debug("Preparing sync");
	}

	/**
	 * Replaces the whole contact-version table with the scanned versions inside one transaction,
	 * then adjusts it for each acknowledgement.
	 */
	@Override
	protected void updateSyncDatabase(
			ContactSyncResults contactSyncResults,
			Collection<SyncSummary.Ack> ackList) {

		logger.info("Updating sync database for a full contact sync.");

		// Before applying the ack list, first update the database with the
		// list of all fetched contacts
		FullSyncResults fullSyncResults = null;
		// Null or non-full results return before the database is opened, so the sync database is
		// left unchanged.
		if (contactSyncResults != null
				&& contactSyncResults instanceof FullSyncResults)
			fullSyncResults = (FullSyncResults) contactSyncResults;

		if (fullSyncResults == null) {
			logger.warn("Contact sync results are not Full Results; Exiting Sync DB Update.");
			return;
		}

		// Open the Contact Sync DB
		SyncDatabase syncDatabase = new SyncDatabase(getContext());

		// Start the transaction
		syncDatabase.beginTransaction();

		// Clear the Sync DB
		syncDatabase.deleteAllContactVersions();

		// Create a hashtable of RawContactID, as keys, and RawContactVersions,
		// as values, for easy access later
		Hashtable<Long, Integer> rawContactIdHashtable = new Hashtable<Long, Integer>();

		// Update versions for all contacts and add them to the hashtable
		for (RawContactVersion rawContactVersion : fullSyncResults.rawContactVersionList) {
			// The table was just cleared, so after this loop it holds exactly the scanned
			// contacts. The hashtable keeps the same id-to-version mapping, and a repeated id
			// keeps its last version.
			syncDatabase.setRawContactVersion(rawContactVersion.rawContactId,
					rawContactVersion.version);
			rawContactIdHashtable.put(rawContactVersion.rawContactId,
					rawContactVersion.version);
		}

		// Now examine the ACK list and do further updates based upon the
		// creates, updates and deletes
		String operation_create = "create";
		String operation_update = "update";
		String operation_delete = "delete";

		for (SyncSummary.Ack ack : ackList) {
			// sourceId must be a decimal raw contact id; a non-numeric value throws
			// NumberFormatException out of this method before the commit below runs.
			Long fetchedRawContactId = Long.parseLong(ack.sourceId);

			if(logger.isDebugEnabled())
				logger.debug("RawContactId: " + fetchedRawContactId);

			// Operation names are compared case-sensitively, so "Create" would fall through to the
			// unexpected-operation branch.
			if (ack.operation.equals(operation_create)) {
				// Handle created contacts
				if(logger.isDebugEnabled())
					logger.debug("Create operation detected; Set last sync version for created contacts.");

				// Get the RawContactVersion
				Integer rawContactVersionInt = rawContactIdHashtable
						.get(fetchedRawContactId);
				// An acknowledged create for a contact that was not scanned is only logged, and no
				// row is written for it.
				if (rawContactVersionInt != null) {
					syncDatabase.setRawContactVersion(fetchedRawContactId,
							rawContactVersionInt);
				} else {

					logger.warn("RawContactVersion is somehow null! Do something about this!: "
							+ fetchedRawContactId);
				}
			} else if (ack.operation.equals(operation_update)) {
				// Handle updated contacts
				if(logger.isDebugEnabled())
					logger.debug("Update operation detected; Set last sync version for updated contacts.");

				// Get the RawContactVersion
				Integer rawContactVersionInt = rawContactIdHashtable
						.get(fetchedRawContactId);

				if(logger.isDebugEnabled())
					logger.debug("Previous RawContactVersion: " + rawContactVersionInt);

				int numberOfRowsAffected = 0;

				// Only scanned contacts are updated; an unknown id leaves the count at 0, so the
				// warning below fires.
				if (rawContactVersionInt != null) {
					numberOfRowsAffected = syncDatabase
							.updateRawContactVersion(fetchedRawContactId,
									rawContactVersionInt);
				}

				// This warns whenever the update touched zero rows or more than one row.
				if (numberOfRowsAffected != 1) {

					logger.warn("RawContactVersion did not save correctly: "
							+ fetchedRawContactId);
				}
			} else if (ack.operation.equals(operation_delete)) {
				// Handle deleted contacts
				if(logger.isDebugEnabled())
					logger.debug("Delete operation detected; Delete contact from Sync Database.");
				// This removes the row even though the loop above has just inserted it, so a
				// deleted contact ends up absent from the table.
				syncDatabase.deleteRawContactVersion(Long
						.parseLong(ack.sourceId));
			} else {

				// Unknown operations are logged and skipped, and the remaining acknowledgements
				// are still processed.
				logger.warn("Unexpected operation: " + ack.operation);
			}

		}

		// A commit failure is only logged and not rethrown, and the transaction is still ended and
		// the database closed below.
		try {
			syncDatabase.commitTransaction();
		} catch (SQLException e) {

			logger.warn("Unable to commit Sync DB transaction", e);

		}

		// End the transaction
		syncDatabase.endTransaction();

		// Now close the Sync DB
		if (syncDatabase != null)
			syncDatabase.close();
	}
}
