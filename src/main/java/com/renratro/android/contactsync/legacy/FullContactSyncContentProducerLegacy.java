/*
 * Streams every contact and then every group from the legacy Contacts provider into an output
 * stream as wrapped records, and records each row's id and sync version in the full-sync results.
 * The constructor opens both cursors and sums their row counts as the progress total, so both
 * cursors exist before either writer runs. Each writer drains its cursor in one pass and closes it
 * in a finally block, so each can produce records only once per instance. After every record,
 * update advances one shared counter and reports progress through the callback when one is set.
 */
package com.renratro.android.contactsync.legacy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.Contacts;

import com.renratro.android.contactsync.model.GroupVersion;
import com.renratro.android.contactsync.model.RawContactVersion;
import com.renratro.android.contactsync.results.FullSyncResults;
import com.renratro.android.sync.ISyncCallback;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class FullContactSyncContentProducerLegacy extends BaseFullContactSyncContentProducer {
    private static final Logger s_logger = LoggerFactory.getLogger(FullContactSyncContentProducerLegacy.class);
    /**
     * Holds the _id and _sync_version columns; it is opened by setupCursors and closed by
     * writeAllContacts.
     */
    private Cursor mContactsCursor;
    private Cursor mGroupsCursor;
    private ContentResolver mContentResolver;

    /**
     * The total is fixed at construction as contacts plus groups, and the current count is shared
     * by both writers, so progress runs on from contacts into groups.
     */
    private int mTotalCount, mCurrentCount;
    private String mSyncDirection;

    public FullContactSyncContentProducerLegacy(Context context, ISyncCallback callback, FullSyncResults fullSyncResults, String syncDirection) {
        super(context, fullSyncResults);
        mContentResolver = context.getContentResolver();
        mSyncDirection = syncDirection;
        // A null callback leaves mCallback as it already is.
        if (callback != null) {
            mCallback = callback;
        }

        // The cursors must be open before their counts can be summed.
        setupCursors();
        mTotalCount = mContactsCursor.getCount() + mGroupsCursor.getCount();

        // Progress maximums are reported only for backup syncs with a callback.
        if (mSyncDirection.equals("backup") && mCallback != null) {
            try {
                mCallback.setNumberMax(mTotalCount, 1);
                mCallback.setProgressMaxByContentType(mTotalCount, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void writeAllContacts(OutputStream os) throws IOException {
        try {
            while (mContactsCursor.moveToNext()) {
                // Cancelling is reported as an IOException, so the finally block still closes the
                // cursor. Thread.interrupted also clears the interrupt flag.
                if (Thread.interrupted()) {
                    throw new IOException("Sync cancelled");
                }
                // Columns 0 and 1 follow the projection order set in setupCursors, which is _id
                // and then _sync_version.
                Long rawContactId = mContactsCursor.getLong(0);
                Integer rawContactVersion = mContactsCursor.getInt(1);

                // The version is recorded before the contact body is written, so a failure in the
                // helper still leaves this row in the results.
                mFullSyncResults.addRawContactVersion(new RawContactVersion(rawContactId, rawContactVersion));

                // Each record is an open tag, a CDATA start, the helper's payload, a CDATA end and
                // a close tag, all in the same stream.
                os.write(TAG_RECORD_CONTACT);
                os.write(CDATA);
                ContactSyncContentProducerHelperLegacy.writeContact(mContentResolver, rawContactId, os);
                os.write(CDATA_END);
                os.write(TAG_RECORD_CONTACT_END);

                update();
            }
        } finally {
            mContactsCursor.close();
        }
    }

    @Override
    protected void writeAllGroups(OutputStream os) throws IOException {
        try {
            while (mGroupsCursor.moveToNext()) {
                long groupId = mGroupsCursor.getLong(0);
                Integer groupVersion = mGroupsCursor.getInt(1);

                mFullSyncResults.addGroupVersion(new GroupVersion(groupId, groupVersion));

                os.write(TAG_RECORD_GROUP);
                os.write(CDATA);
                ContactSyncContentProducerHelperLegacy.writeGroup(mContentResolver, groupId, os);
                os.write(CDATA_END);
                os.write(TAG_RECORD_GROUP_END);

                update();
            }
        } finally {
            mGroupsCursor.close();
        }
    }

    /**
     * Neither query has a selection or sort order, so every row comes back in the provider's
     * default order.
     */
    private void setupCursors() {
        String[] projection = new String[]{
                "_id",
                "_sync_version"
        };

        mContactsCursor = mContentResolver.query(Contacts.People.CONTENT_URI,
                projection, null, null, null);

        String[] groupProjection = new String[]{
                "_id",
                "_sync_version"};
        mGroupsCursor = mContentResolver.query(
                Contacts.Groups.CONTENT_URI,
                groupProjection,
                null,
                null,
                null);
    }

    private void update() {
        // Maps progress onto 10..100 using the count after increment. For example, with 50 rows
        // the 25th call gives 10 + 25*90/50 = 55. A zero total never divides, because this runs
        // only once per row.
        int percentComplete = (10 + ((++mCurrentCount) * 90) / mTotalCount);
        if (mCallback != null) {
            try {
                mCallback.onProgressUpdate(percentComplete);
                // Number and content-type updates go only with backup syncs, which matches the
                // maximums set in the constructor.
                if (mSyncDirection.equals("backup")) {
                    mCallback.onProgressUpdateNumber(mCurrentCount, 1);
                    mCallback.onProgressUpdateByContentType(mCurrentCount, 1);
                }
            } catch (RemoteException e) {
                // A failed callback is only logged, so writing goes on.
                s_logger.error("Failed to callback progress", e);
            }
        }
    }

}
