/*
 * Serializes a differential contact sync as a stream of XML record elements, one for each contact
 * or group id in a DifferentialSyncResults. Each record is tagged with an operation (create,
 * update or delete) and a data type. The constructor adds up the list sizes to get the progress
 * totals. writeContacts and writeGroups walk the created, updated and deleted lists in that order
 * and check for cancellation before each id. Each record wraps the body written by the abstract
 * writeContact or writeGroup overload between an opening tag plus CDATA opener and a CDATA end
 * plus closing tag. All records share one XmlSerializer until finishWrite drops it.
 */
package com.renratro.android.contactsync.differential;

import android.content.Context;
import android.util.Xml;

import com.renratro.android.contactsync.ContactSyncContentProducer;
import com.renratro.android.contactsync.results.ContactSyncResults;
import com.renratro.android.contactsync.results.DifferentialSyncResults;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncCancelledException;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * This objects represents a content producer for a differential contact sync.
 * 
 */
public abstract class DifferentialContactSyncContentProducer extends ContactSyncContentProducer {

    /**
     * The empty namespace writes the record tag and its attributes without a prefix.
     */
    private static final String XML_NAMESPACE = "";

    private static final String XML_TAG_RECORD = "record";

    private static final String XML_ATTRIBUTE_OPERATION = "operation";

    private static final String OPERATION_CREATE = "create";

    private static final String OPERATION_UPDATE = "update";

    private static final String OPERATION_DELETE = "delete";

    private static final String XML_ATTRIBUTE_DATATYPE = "data-type";

    private static final String XML_ATTRIBUTE_DATATYPE_VALUE_CONTACT = "contact";

    private static final String XML_ATTRIBUTE_DATATYPE_VALUE_GROUP = "group";

    /**
     * This object is the source of every id written. getContactSyncResults also returns it, so
     * later steps see the same lists that were serialized.
     */
    private final DifferentialSyncResults differentialSyncResults;

    /**
     * Created once per producer and bound to the stream in writeContacts. finishWrite sets it to
     * null, so no record can be written after that call.
     */
    private XmlSerializer xmlSerializer;

    public DifferentialContactSyncContentProducer(Context context,
            DifferentialSyncResults differentialSyncResults,
            SynchronizationManagerCallback synchronizationManagerCallback) {
        super(context, synchronizationManagerCallback);

        this.differentialSyncResults = differentialSyncResults;

        // Setup XML serializer
        xmlSerializer = Xml.newSerializer();

        // Need to keep track of the total number of contacts we are syncing by
        // adding all of the counts
        int totalContacts = differentialSyncResults.createdContactList.size();
        // The totals are fixed here from the list sizes. For example, 2 created, 1 updated and 3
        // deleted contacts give 6, which is the denominator for every contact progress update.
        // Changes to the lists after construction are not reflected.
        totalContacts += differentialSyncResults.updatedContactList.size();
        totalContacts += differentialSyncResults.deletedContactList.size();
        setTotalNumberOfContactsToSync(totalContacts);

        // Need to keep track of the total number of groups we are syncing by
        // adding all of the counts
        int totalGroups = differentialSyncResults.createdGroupList.size();
        totalGroups += differentialSyncResults.updatedGroupList.size();
        totalGroups += differentialSyncResults.deletedGroupList.size();
        setTotalNumberOfGroupsToSync(totalGroups);
    }

    @Override
    protected void finishWrite() {
        // De-allocate
        xmlSerializer = null;
    }

    /**
     * Opens a record element, then writes the CDATA opener straight to the stream, bypassing the
     * serializer.
     */
    private void writeFirstPartOfObject(OutputStream os, String operation, String objectType)
            throws IOException {
        xmlSerializer.startTag(XML_NAMESPACE, XML_TAG_RECORD);
        xmlSerializer.attribute(XML_NAMESPACE, XML_ATTRIBUTE_OPERATION, operation);
        xmlSerializer.attribute(XML_NAMESPACE, XML_ATTRIBUTE_DATATYPE, objectType);
        // The flush pushes the serializer's buffered start tag and attributes out to the stream
        // before the raw CDATA bytes, so the raw bytes cannot land ahead of the tag.
        xmlSerializer.flush();
        os.write(CDATA);
    }

    private void writeSecondPartOfObject(OutputStream os) throws IOException {
        // Mirrors writeFirstPartOfObject: the CDATA end goes raw to the stream first. Then the
        // serializer closes the record and flushes, so the next record's raw bytes follow it in
        // order.
        os.write(CDATA_END);
        xmlSerializer.endTag(XML_NAMESPACE, XML_TAG_RECORD);
        xmlSerializer.flush();
    }

    // Contacts

    private void createContact(OutputStream os, long contactID, int progress)
            throws IOException, SyncCancelledException {
        writeContact(os, contactID, OPERATION_CREATE, progress);
    }

    private void updateContact(OutputStream os, long contactID, int progress)
            throws IOException, SyncCancelledException {
        writeContact(os, contactID, OPERATION_UPDATE, progress);
    }

    private void deleteContact(OutputStream os, long contactID, int progress)
            throws IOException, SyncCancelledException {
        writeContact(os, contactID, OPERATION_DELETE, progress);
    }

    /**
     * Writes one complete contact record, then reports progress as the caller's running count
     * against the contact total.
     */
    private void writeContact(OutputStream os, long contactID, String operation, int progress)
            throws IOException, SyncCancelledException {
        // Thread.interrupted also clears the interrupt flag, so one interrupt becomes one
        // SyncCancelledException and is not seen again by later checks.
        if (Thread.interrupted()) {
            throw new SyncCancelledException(SYNC_CANCELLED_EXCEPTION_MESSAGE);
        }
        writeFirstPartOfObject(os, operation, XML_ATTRIBUTE_DATATYPE_VALUE_CONTACT);
        // The abstract two-argument overload writes the record body between the CDATA markers.
        // Because the markers go raw to os, the body has to be written to os as well.
        writeContact(contactID, os);
        writeSecondPartOfObject(os);
        getSynchronizationManagerCallback().updateProgress(progress,
                getTotalNumberOfContactsToSync());
    }

    @Override
    protected void writeContacts(OutputStream os) throws IOException, SyncCancelledException {
        SynchronizationManagerCallback callback = getSynchronizationManagerCallback();

        callback.updateStatusMessage("Syncing Contacts\ufffd");
        // This is the total number of contacts we need to sync
        callback.updateProgress(0, getTotalNumberOfContactsToSync());
        // This keeps track of how many we have done
        int totalContactsSynced = 0;

        // Binds the shared serializer to this stream. writeGroups does not call setOutput, so it
        // writes through the stream bound here, and writeContacts has to run before it.
        xmlSerializer.setOutput(os, "UTF-8");

        // Create
        for (long contactId : differentialSyncResults.createdContactList) {
            // Cancellation through the callback is checked before each record, in addition to the
            // thread-interrupt check inside writeContact.
            if (callback.isSyncCancelled()) {
                throw new SyncCancelledException("Sync Cancelled while creating contacts!");
            }
            // The counter is incremented before writing, so progress is 1-based: the first record
            // reports 1 and the last reports the total.
            totalContactsSynced++;
            createContact(os, contactId, totalContactsSynced);
        }

        // Update
        for (long contactId : differentialSyncResults.updatedContactList) {
            if (callback.isSyncCancelled()) {
                throw new SyncCancelledException("Sync Cancelled while updating contacts!");
            }
            totalContactsSynced++;
            updateContact(os, contactId, totalContactsSynced);
        }

        // Delete
        for (long contactId : differentialSyncResults.deletedContactList) {
            if (callback.isSyncCancelled()) {
                throw new SyncCancelledException("Sync Cancelled while deleting contacts!");
            }
            totalContactsSynced++;
            deleteContact(os, contactId, totalContactsSynced);
        }
    }

    // Groups

    private void createGroup(OutputStream os, long groupID, int progress) throws IOException,
            SyncCancelledException {
        writeGroup(os, groupID, OPERATION_CREATE, progress);
    }

    private void updateGroup(OutputStream os, long groupID, int progress) throws IOException,
            SyncCancelledException {
        writeGroup(os, groupID, OPERATION_UPDATE, progress);
    }

    private void deleteGroup(OutputStream os, long groupID, int progress) throws IOException,
            SyncCancelledException {
        writeGroup(os, groupID, OPERATION_DELETE, progress);
    }

    /**
     * Same shape as writeContact, but the record is tagged with the group data type and progress
     * is measured against the group total.
     */
    private void writeGroup(OutputStream os, long groupID, String operation, int progress)
            throws IOException, SyncCancelledException {
        if (Thread.interrupted()) {
            throw new SyncCancelledException(SYNC_CANCELLED_EXCEPTION_MESSAGE);
        }
        writeFirstPartOfObject(os, operation, XML_ATTRIBUTE_DATATYPE_VALUE_GROUP);
        writeGroup(groupID, os);
        writeSecondPartOfObject(os);
        getSynchronizationManagerCallback().updateProgress(progress,
                getTotalNumberOfGroupsToSync());
    }

    @Override
    protected void writeGroups(OutputStream os) throws IOException, SyncCancelledException {
        SynchronizationManagerCallback callback = getSynchronizationManagerCallback();

        callback.updateStatusMessage("Syncing Groups\ufffd");
        // This is the total number of groups we need to sync
        callback.updateProgress(0, getTotalNumberOfGroupsToSync());
        // This keeps track of how many we have done
        int totalGroupsSynced = 0;

        // Create
        for (long groupId : differentialSyncResults.createdGroupList) {
            if (callback.isSyncCancelled()) {
                throw new SyncCancelledException("Sync Cancelled while creating groups!");
            }
            totalGroupsSynced++;
            createGroup(os, groupId, totalGroupsSynced);
        }

        // Update
        for (long groupId : differentialSyncResults.updatedGroupList) {
            if (callback.isSyncCancelled()) {
                throw new SyncCancelledException("Sync Cancelled while updating groups!");
            }
            totalGroupsSynced++;
            updateGroup(os, groupId, totalGroupsSynced);
        }

        // Delete
        for (long groupId : differentialSyncResults.deletedGroupList) {
            if (callback.isSyncCancelled()) {
                throw new SyncCancelledException("Sync Cancelled while deleting groups!");
            }
            totalGroupsSynced++;
            deleteGroup(os, groupId, totalGroupsSynced);
        }
    }

    @Override
    protected ContactSyncResults getContactSyncResults() {
        return differentialSyncResults;
    }

}
