package com.renratro.android.contactsync;

import android.content.Context;

import com.renratro.android.base.BaseException;
import com.renratro.android.contactsync.results.ContactSyncResults;
import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncCancelledException;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * Provide the foundation for classes that need to merge account contacts to and
 * from the device.
 */
public abstract class ContactSyncContentProducer implements ContentProducer, ProtocolConstants {

    protected static final String SYNC_CANCELLED_EXCEPTION_MESSAGE = "Sync cancelled";

    private final Context context;

    private final SynchronizationManagerCallback synchronizationManagerCallback;

    private int totalNumberOfContactsToSync;

    private int totalNumberOfGroupsToSync;

    protected ContactSyncContentProducer(final Context context,
            final SynchronizationManagerCallback synchronizationManagerCallback) {
        this.context = context;
        this.synchronizationManagerCallback = synchronizationManagerCallback;
    }

    /**
     * Do operations that need to be performed before writing contact and group
     * elements to the server.
     */
    protected void setupWrite() {
        // An empty sync is counted as 1, so the callback never receives a zero total.
        int totalNumberOfContacts = getTotalNumberOfContactsToSync();
        if (totalNumberOfContacts == 0) {
            totalNumberOfContacts = 1;
        }

        setTotalNumberOfContactsToSync(totalNumberOfContacts);
        // Progress restarts at 0 on every write.
        this.synchronizationManagerCallback.updateProgress(0, totalNumberOfContacts);
    }

    /**
     * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
     * @param outputStream
     *            The outputStream to write
     * @throws IOException
     *             If writing fails, or if the stream is closed.
     */
    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        // Totals must be set before writeTo is called, because setupWrite reads them before the
        // first byte goes out.
        setupWrite();

        try {
            outputStream.write(TAG_ASYNCML);
            outputStream.write(TAG_REQUEST);
            outputStream.write(TAG_SYNC);

            try {
                // Contacts are always written before groups, inside the same <sync> element.
                writeContacts(outputStream);

                writeGroups(outputStream);
            } catch (final BaseException e) {
                // writeTo may throw only IOException, so a BaseException from the writers is
                // rethrown with its message and cause.
                final IOException ioException = new IOException(e.getMessage());
                ioException.initCause(e);
                throw ioException;
            }

            // These closing tags are skipped when a writer fails, so the server then receives a
            // truncated document.
            outputStream.write(TAG_SYNC_END);
            outputStream.write(TAG_REQUEST_END);
            outputStream.write(TAG_ASYNCML_END);
        } finally {
            // Do something after writing to make sure we clean things up
            // properly
            try {
                outputStream.flush();
            } finally {
                // This runs on success and on failure, also when flush or close throws.
                try {
                    outputStream.close();
                } finally {
                    finishWrite();
                }
            }
        }
    }

    /**
     * Gets the application context.
     * 
     * @return the application context
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * @return total number of contacts to sync
     */
    protected int getTotalNumberOfContactsToSync() {
        return this.totalNumberOfContactsToSync;
    }

    /**
     * @param totalNumberOfContactsToSync
     *            set the total number of contacts to sync
     */
    protected void setTotalNumberOfContactsToSync(final int totalNumberOfContactsToSync) {
        this.totalNumberOfContactsToSync = totalNumberOfContactsToSync;
    }

    /**
     * @return total number of groups to sync
     */
    protected int getTotalNumberOfGroupsToSync() {
        return this.totalNumberOfGroupsToSync;
    }

    /**
     * @param totalNumberOfGroupsToSync
     *            set the total number of groups to sync
     */
    protected void setTotalNumberOfGroupsToSync(final int totalNumberOfGroupsToSync) {
        this.totalNumberOfGroupsToSync = totalNumberOfGroupsToSync;
    }

    /**
     * @return the {@link ContactSyncResults} object
     */
    protected abstract ContactSyncResults getContactSyncResults();

    /**
     * @return the callback
     */
    protected SynchronizationManagerCallback getSynchronizationManagerCallback() {
        return this.synchronizationManagerCallback;
    }

    /**
     * Finish writing with final steps.
     */
    protected abstract void finishWrite();

    /**
     * Iterates through all Contacts(s) and writes them to the result.
     * 
     * @param outputStream
     *            used to write the XML element incrementally
     * @throws SyncCancelledException
     *             thrown when a user cancels
     * @throws IOException
     *             when there is a error connecting to the server
     */
    protected abstract void writeContacts(OutputStream outputStream) throws IOException,
            SyncCancelledException;

    /**
     * Iterates through all Group(s) and writes them to the result.
     * 
     * @param outputStream
     *            used to write the XML element incrementally
     * @throws SyncCancelledException
     *             thrown if cancelled
     * @throws IOException
     *             thrown if there was a connection problem
     */
    protected abstract void writeGroups(OutputStream outputStream) throws IOException,
            SyncCancelledException;

    /**
     * Write specific contact to the output stream
     * 
     * @param contactId
     *            Id of the contact
     * @param outputStream
     *            stream to write to
     * @throws IOException If writing fails, or if the stream is closed.
     */
    protected abstract void writeContact(long contactId, OutputStream outputStream)
            throws SyncCancelledException, IOException;

    /**
     * Write specific group to the output stream
     * 
     * @param groupId
     *            Id of the group
     * @param outputStream
     *            stream to write to
     * @throws IOException If writing fails, or if the stream is closed.
     */
    protected abstract void writeGroup(long groupId, OutputStream outputStream)
            throws SyncCancelledException, IOException;

}
