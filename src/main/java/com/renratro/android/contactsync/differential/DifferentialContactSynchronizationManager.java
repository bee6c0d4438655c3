/*
 * Finds which raw contacts and groups changed since the last sync. It compares each row's VERSION
 * in the contacts provider with the version stored in a local SyncDatabase, and turns the
 * differences into created, updated and deleted id lists. createSyncResults builds those lists.
 * createContactSyncContentProducer wraps them in a producer whose per-record bodies are written by
 * this manager's writeContact and writeGroup. updateSyncDatabase then stores the current versions
 * of the listed ids and applies the server's acknowledgements in one SyncDatabase transaction, so
 * a later scan picks up only rows whose version has moved since.
 */
package com.renratro.android.contactsync.differential;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.contactsync.ContactSyncContentProducer;
import com.renratro.android.contactsync.ContactSynchronizationManager;
import com.renratro.android.contactsync.results.ContactSyncResults;
import com.renratro.android.contactsync.results.DifferentialSyncResults;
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

public class DifferentialContactSynchronizationManager extends ContactSynchronizationManager {

    private final Logger logger = LoggerFactory
            .getLogger(DifferentialContactSynchronizationManager.class);

    public DifferentialContactSynchronizationManager(Context context,
            SynchronizationManagerCallback callback, JabberServiceDao dao,
            BaseResourceBundle resourceBundle) {
        super(context, callback, dao, resourceBundle);
    }

    /**
     * Only DifferentialSyncResults can be serialized here, because the producer reads its six id
     * lists. Any other results type fails with a SyncException.
     */
    @Override
    protected ContactSyncContentProducer createContactSyncContentProducer(Context context,
            ContactSyncResults contactSyncResults,
            SynchronizationManagerCallback synchronizationManagerCallback) throws SyncException {
        if (!(contactSyncResults instanceof DifferentialSyncResults)) {
            throw new SyncException("ContactSyncResults object is not a differential sync version.",
                    ErrorCodes.ERROR_CODE_READING_CONTACTS_IO, "");
        }

        // The anonymous subclass supplies the producer's abstract body writers by delegating to
        // this manager. The producer handles record framing and progress, and the manager renders
        // each contact or group.
        return new DifferentialContactSyncContentProducer(context,
                (DifferentialSyncResults) contactSyncResults, synchronizationManagerCallback) {
            @Override
            protected void writeContact(long contactID, OutputStream os)
                    throws SyncCancelledException, IOException {
                DifferentialContactSynchronizationManager.this.writeContact(contactID, os);
            }

            @Override
            protected void writeGroup(long groupID, OutputStream os)
                    throws SyncCancelledException, IOException {
                DifferentialContactSynchronizationManager.this.writeGroup(groupID, os);
            }
        };
    }

    @Override
    protected ContactSyncResults createSyncResults(SimContactDao simContactDao,
            String excludeAccountTypes) {
        SyncDatabase db = new SyncDatabase(getContext());

        DifferentialSyncResults updatedResults = new DifferentialSyncResults();

        // First get all contacts
        StringBuffer contactIdStringBuffer = new StringBuffer();
        boolean isFirst = true;
        final char comma = ',';
        Cursor cursor = generateSyncContactsCursor(simContactDao, excludeAccountTypes);

        // save the number of contacts
        int totalCount = cursor.getCount();
        int total = 0;

        SynchronizationManagerCallback callback = getSynchronizationManagerCallback();
        // setup progress for contacts
        callback.updateProgress(0, totalCount);
        callback.updateStatusMessage("Scanning Contacts\ufffd");

        // Comb through contacts and check if we know when they were
        // created/updated
        while (cursor.moveToNext()) {
            long id = cursor.getLong(CONTACT_ID_INDEX);
            final int newVersion = cursor.getInt(CONTACT_VERSION_INDEX);

            // We need to build the part of the query to find all deleted
            // contacts
            if (!isFirst) {
                contactIdStringBuffer.append(comma);
            }
            contactIdStringBuffer.append(id);
            isFirst = false;

            final Integer previousVersion = db.retrieveRawContactVersion(id);

            if (logger.isDebugEnabled()) {
                logger.debug("Checking contact with:\n ID " + id + "\n Version " + newVersion
                        + "\n Last Sync Version " + previousVersion);
            }

            // Compares the stored Integer with the boxed current version by value. For example,
            // stored 3 and current 4 mark the contact as updated, while stored 3 and current 3
            // leave it out.
            if (previousVersion == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("This is a new contact");
                }
                // This is a new contact
                updatedResults.createdContactList.add(id);
            } else if (!previousVersion.equals(newVersion)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("This is an updated contact");
                }
                // This contact has changed; need to sync the latest fields
                updatedResults.updatedContactList.add(id);
            }
            // Increase for the progress bar
            total++;
            callback.updateProgress(total, totalCount);
        }

        // Closed before the deletion lookup and before the cursor variable is reused for groups.
        cursor.close();

        // Now find all missing contacts so we can delete them
        updatedResults.deletedContactList.addAll(db.retrieveMissingRawContacts(contactIdStringBuffer
                .toString()));

        // Do the same for groups
        contactIdStringBuffer = new StringBuffer();
        isFirst = true;

        cursor = generateSyncGroupsCursor();

        // save the number of groups
        totalCount = cursor.getCount();
        total = 0;

        // setup progress for groups
        callback.updateProgress(0, totalCount);
        callback.updateStatusMessage("Scanning Groups\ufffd");

        while (cursor.moveToNext()) {
            long id = cursor.getLong(GROUP_ID_INDEX);
            final int newVersion = cursor.getInt(GROUP_VERSION_INDEX);

            // We need to build the part of the query to find all deleted
            // groups
            if (!isFirst) {
                contactIdStringBuffer.append(comma);
            }
            contactIdStringBuffer.append(id);
            isFirst = false;

            final Integer previousVersion = db.retrieveGroupVersion(id);

            if (logger.isDebugEnabled()) {
                logger.debug("Checking group with:\n ID " + id + "\n Version " + newVersion
                        + "\n Last Sync Version " + previousVersion);
            }

            if (previousVersion == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("This is a new group");
                }
                // This is a new group
                updatedResults.createdGroupList.add(id);
            } else if (!previousVersion.equals(newVersion)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("This is an updated group");
                }
                // This group has changed; need to sync the latest fields
                updatedResults.updatedGroupList.add(id);
            }
            // Increase for the progress bar
            total++;
            callback.updateProgress(total, totalCount);
        }

        cursor.close();

        // Now find all missing groups so we can delete them
        updatedResults.deletedGroupList.addAll(db.retrieveMissingGroups(contactIdStringBuffer
                .toString()));

        // clean up db
        if (db != null) {
            db.close();
        }

        // Unchanged contacts and groups appear in none of the six lists, so they are neither
        // serialized nor touched in the SyncDatabase.
        return updatedResults;
    }

    @Override
    protected void finishSync() {
        if (logger.isDebugEnabled()) {
            logger.debug("Finishing sync");
        }
    }

    @Override
    protected void prepareForSync() {
        if (logger.isDebugEnabled()) {
            logger.debug("Preparing sync");
        }
    }

    /**
     * Reads the current VERSION of one raw contact straight from the provider by _ID. Returns null
     * when the query gives no cursor or no row, for example when the contact is gone.
     */
    protected Integer retrieveRawContactVersion(Long rawContactId) {
        String[] columns = new String[] { RawContacts.VERSION };
        Cursor rawContactsCursor = getContext().getContentResolver().query(RawContacts.CONTENT_URI,
                columns, BaseColumns._ID + " = ?", new String[] { Long.toString(rawContactId) },
                null);

        Integer rawContactVersion = null;
        // Only the first row is read; the _ID selection matches at most one row.
        if ((rawContactsCursor != null) && rawContactsCursor.moveToNext()) {
            rawContactVersion = rawContactsCursor.getInt(0);
        }

        // The cursor is closed whenever one was returned, including when no row matched.
        if (rawContactsCursor != null) {
            rawContactsCursor.close();
        }

        return rawContactVersion;
    }

    /**
     * Returns null when the query yields no cursor or no row, as retrieveRawContactVersion does.
     */
    protected Integer retrieveGroupVersion(Long groupId) {
        // Selects by _ID against the URI from getGroupSyncContentUri and reads the first row's
        // VERSION.
        Cursor groupsCursor = getContext().getContentResolver().query(getGroupSyncContentUri(),
                new String[] { Groups.VERSION }, BaseColumns._ID + " = ?",
                new String[] { Long.toString(groupId) }, null);

        Integer groupVersion = null;
        if ((groupsCursor != null) && groupsCursor.moveToNext()) {
            groupVersion = groupsCursor.getInt(0);
        }

        if (groupsCursor != null) {
            groupsCursor.close();
        }

        return groupVersion;
    }

    @Override
    protected void updateSyncDatabase(ContactSyncResults contactSyncResults,
            Collection<SyncSummary.Ack> ackList) {
        logger.info("Updating sync database for a differential contact sync.");

        DifferentialSyncResults differentialContactSyncResults = null;
        if ((contactSyncResults != null)
                && (contactSyncResults instanceof DifferentialSyncResults)) {
            differentialContactSyncResults = (DifferentialSyncResults) contactSyncResults;
        }

        if (differentialContactSyncResults == null) {
            logger.warn("Contact sync results are not Differential Results; Exiting Sync DB Update.");
        } else {

            SyncDatabase syncDb = new SyncDatabase(getContext());

            // Every write below belongs to this one transaction. endTransaction runs after the
            // commit attempt even when the commit throws SQLException.
            syncDb.beginTransaction();

            // Use some things to keep track of the raw contact versions!
            Hashtable<Long, Integer> createRawContactVersions = new Hashtable<Long, Integer>();
            Hashtable<Long, Integer> updateRawContactVersions = new Hashtable<Long, Integer>();

            // Create all the new rawContacts
            for (Long rawContactId : differentialContactSyncResults.createdContactList) {
                // The version is read now, not taken from the scan, so it reflects the contact as
                // it stands after serialization.
                final Integer rawContactVersion = retrieveRawContactVersion(rawContactId);
                // Hashtable rejects null values, so the version goes into the map and the database
                // only when the provider returned one.
                if (rawContactVersion != null) {
                    createRawContactVersions.put(rawContactId, rawContactVersion);
                    syncDb.setRawContactVersion(rawContactId, rawContactVersion);
                } else {
                    // Should not be null here
                    logger.warn("RawContactVersion is somehow null! Do something about this!: "
                            + rawContactId);
                }
            }

            // Update all the updated contacts
            for (Long rawContactId : differentialContactSyncResults.updatedContactList) {
                final Integer rawContactVersion = retrieveRawContactVersion(rawContactId);
                if (logger.isDebugEnabled()) {
                    logger.debug("RawContactVersion: " + rawContactVersion);
                }

                int rowsUpdated = 0;
                if (rawContactVersion != null) {
                    updateRawContactVersions.put(rawContactId, rawContactVersion);
                    rowsUpdated = syncDb.updateRawContactVersion(rawContactId, rawContactVersion);
                }

                // An update is expected to touch exactly one stored row. Zero means no stored row
                // for the id; a missing version also leaves the count at 0 and logs this warning.
                if (rowsUpdated != 1) {
                    // Something happened; did not work.
                    logger.warn("RawContactVersion did not save correctly: " + rawContactId);
                }

            }

            // Now that the list is done, go ahead and delete all raw contacts
            for (Long rawContactId : differentialContactSyncResults.deletedContactList) {
                // Deleted ids lose their stored versions, so a later scan that sees the id again
                // treats it as created.
                syncDb.deleteRawContactVersion(rawContactId);
            }

            // Group versions are kept the same way, so a group is sent again only once it changes
            for (Long groupId : differentialContactSyncResults.createdGroupList) {
                // Unlike contacts, groups keep no version map and log nothing when the provider
                // returns no version.
                final Integer groupVersion = retrieveGroupVersion(groupId);
                if (groupVersion != null) {
                    syncDb.setGroupVersion(groupId, groupVersion);
                }
            }
            for (Long groupId : differentialContactSyncResults.updatedGroupList) {
                final Integer groupVersion = retrieveGroupVersion(groupId);
                if (groupVersion != null) {
                    syncDb.updateGroupVersion(groupId, groupVersion);
                }
            }
            for (Long groupId : differentialContactSyncResults.deletedGroupList) {
                syncDb.deleteGroupVersion(groupId);
            }

            // Ack operations are matched against the same operation strings the producer writes
            // into each record.
            final String createOperation = "create";
            final String updateOperation = "update";
            final String deleteOperation = "delete";

            for (SyncSummary.Ack ack : ackList) {
                // The ack's sourceId must be a decimal id. Otherwise Long.parseLong throws
                // NumberFormatException, which is not caught here and propagates out of this
                // method.
                final Long rawContactId = Long.parseLong(ack.sourceId);
                if (logger.isDebugEnabled()) {
                    logger.debug("RawContactId: " + rawContactId);
                }

                if (ack.operation.equals(createOperation)) {
                    // Grab the rawContactVersion from the map; the first pass stored its row
                    final Integer rawContactVersion = createRawContactVersions.get(rawContactId);
                    if (rawContactVersion != null) {
                        // For a created contact, this updates the row inserted in the first pass
                        // with the same version.
                        syncDb.updateRawContactVersion(rawContactId, rawContactVersion);
                    } else {
                        logger.warn("RawContactVersion is somehow null! Do something about this!: "
                                + rawContactId);
                    }
                } else if (ack.operation.equals(updateOperation)) {
                    // Update the current record
                    final Integer rawContactVersion = updateRawContactVersions.get(rawContactId);

                    if (logger.isDebugEnabled()) {
                        logger.debug("RawContactVersion: " + rawContactVersion);
                    }
                    int rowsUpdated = 0;

                    if (rawContactVersion != null) {
                        rowsUpdated = syncDb.updateRawContactVersion(rawContactId,
                                rawContactVersion);
                    }

                    if (rowsUpdated != 1) {
                        // Something happened; did not work.
                        logger.warn("RawContactVersion did not save correctly: " + rawContactId);
                    }
                } else if (ack.operation.equals(deleteOperation)) {
                    // Parses sourceId again instead of reusing rawContactId; both give the same
                    // value.
                    syncDb.deleteRawContactVersion(Long.parseLong(ack.sourceId));
                } else {
                    logger.warn("Unexpected operation: " + ack.operation);
                }
            }

            try {
                // A failed commit is only logged; the method still ends the transaction and closes
                // the database, without rethrowing.
                syncDb.commitTransaction();
            } catch (SQLException sqle) {
                logger.warn("Unable to commit Sync DB transaction", sqle);
            }

            syncDb.endTransaction();
            if (syncDb != null) {
                syncDb.close();
            }
        }

    }

}
