/*
 * Streams every contact and group listed in a FullSyncResults to an output stream, one record
 * each, and reports progress and checks for cancellation through the synchronization callback. The
 * constructor takes the progress totals from the results' counts. writeContacts and writeGroups
 * then walk the results' version lists and wrap each record in record tags and a CDATA section.
 * The body of each record comes from the abstract writeContact or writeGroup.
 * getContactSyncResults returns the same results object the constructor received.
 */
package com.renratro.android.contactsync.full;

import android.content.Context;

import com.renratro.android.contactsync.ContactSyncContentProducer;
import com.renratro.android.contactsync.model.GroupVersion;
import com.renratro.android.contactsync.model.RawContactVersion;
import com.renratro.android.contactsync.results.ContactSyncResults;
import com.renratro.android.contactsync.results.FullSyncResults;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncCancelledException;

import java.io.IOException;
import java.io.OutputStream;

public abstract class FullContactSyncContentProducer extends
		ContactSyncContentProducer {
	private final FullSyncResults fullSyncResults;

	public FullContactSyncContentProducer(Context context,
			FullSyncResults fullSyncResults,
			SynchronizationManagerCallback synchronizationManagerCallback) {
		super(context, synchronizationManagerCallback);
		this.fullSyncResults = fullSyncResults;
		// The totals come from the results' synced counts, while the loops below step through the
		// version lists, so progress ends exactly at the total only when the two agree.
		setTotalNumberOfContactsToSync(fullSyncResults
				.getNumberOfContactsSynced());
		setTotalNumberOfGroupsToSync(fullSyncResults.getNumberOfGroupsSynced());
	}

	@Override
	protected void writeContacts(OutputStream os) throws IOException,
			SyncCancelledException {
		SynchronizationManagerCallback callback = getSynchronizationManagerCallback();
		callback.updateStatusMessage("Syncing Contacts\ufffd");
		callback.updateProgress(0, getTotalNumberOfContactsToSync());

		int currentContact = 0;
		for (RawContactVersion rawContactVersion : fullSyncResults.rawContactVersionList) {
			// Cancellation is checked before each record starts, so this loop stops between
			// records and does not stop partway through one.
			if (callback.isSyncCancelled())
				throw new SyncCancelledException(SYNC_CANCELLED_EXCEPTION_MESSAGE);

			long rawContactId = rawContactVersion.rawContactId;
			os.write(TAG_RECORD_CONTACT);
			os.write(CDATA);
			writeContact(rawContactId, os);
			os.write(CDATA_END);
			os.write(TAG_RECORD_CONTACT_END);

			// The check runs before the counter is incremented, so flushes happen after records 0,
			// 500, 1000 and so on, which includes the very first record.
			if (currentContact % 500 == 0)
				os.flush();

			currentContact++;

			// Progress is reported after each record is written; for example, after the third of
			// 10 contacts it reports 3 of 10.
			callback.updateProgress(currentContact,
					getTotalNumberOfContactsToSync());
		}

	}

	@Override
	protected void writeGroups(OutputStream os) throws IOException,
			SyncCancelledException {
		SynchronizationManagerCallback callback = getSynchronizationManagerCallback();
		callback.updateStatusMessage("Syncing Groups\ufffd");
		callback.updateProgress(0, getTotalNumberOfGroupsToSync());

		int currentGroup = 0;

		for (GroupVersion groupVersion : fullSyncResults.groupVersionList) {
			if (callback.isSyncCancelled())
				throw new SyncCancelledException(SYNC_CANCELLED_EXCEPTION_MESSAGE);

			long groupId = groupVersion.groupId;
			os.write(TAG_RECORD_GROUP);
			os.write(CDATA);
			writeGroup(groupId, os);
			os.write(CDATA_END);
			os.write(TAG_RECORD_GROUP_END);

			// This uses the same flush rhythm as the contacts: after group 0 and then after every
			// 500th group.
			if (currentGroup % 500 == 0)
				os.flush();

			currentGroup++;

			callback.updateProgress(currentGroup,
					getTotalNumberOfGroupsToSync());
		}
	}

	@Override
	protected ContactSyncResults getContactSyncResults() {
		return fullSyncResults;
	}

	/**
	 * Nothing is buffered beyond the stream itself, so there is nothing to finish here.
	 */
	@Override
	protected void finishWrite() {

	}

}
