/*
 * An HTTP ContentProducer that writes a differential sync request. It writes created, updated and
 * deleted contacts, then created, updated and deleted groups, each as a record element with
 * operation and data-type attributes and a CDATA body from the abstract writeContact or
 * writeGroup. An XmlSerializer writes the record tags while raw bytes go straight to the same
 * stream, so the serializer is flushed before each direct write to keep the bytes in order.
 * Progress reaches the ISyncCallback for contacts only.
 */
package com.renratro.android.contactsync.legacy;

import android.content.Context;
import android.os.RemoteException;
import android.util.Xml;

import com.renratro.android.contactsync.results.DifferentialSyncResults;
import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.sync.ISyncCallback;
import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;
import org.xmlpull.v1.XmlSerializer;

public abstract class BaseDifferentialContactSyncContentProducer implements
		ContentProducer, ProtocolConstants {
	
	private static final String TAG = BaseDifferentialContactSyncContentProducer.class.getSimpleName();
	
	protected final DifferentialSyncResults mDifferentialResults;

	protected final XmlSerializer mSerializer;
	protected final ISyncCallback mCallback;
	protected final Context mContext;
	/**
	 * The constructor and update compare this with equals, so it must be non-null whenever a
	 * callback is supplied.
	 */
	private String mSyncDirection;
	private int mTotalCount;
	private int mCurrentCount = 0;

	public BaseDifferentialContactSyncContentProducer(
			DifferentialSyncResults differentialResults,
			ISyncCallback callback, Context context, String syncDirection) {
		mDifferentialResults = differentialResults;
		mContext = context;
		mSerializer = Xml.newSerializer();
		mCallback = callback;
		mSyncDirection = syncDirection;

		// Only contacts count toward the total, because update is called only from the contact
		// loops.
		mTotalCount = mDifferentialResults.createdContactList.size()
				+ mDifferentialResults.updatedContactList.size()
				+ mDifferentialResults.deletedContactList.size();
		if (mCallback != null) {
			try {
				// For a backup the number and per-content-type maxima receive the raw total, which
				// can be 0.
				if (mSyncDirection.equals("backup")){
					mCallback.setNumberMax(mTotalCount, 1);
					mCallback.setProgressMaxByContentType(mTotalCount, 1);
				}
				// The total is raised to 1 only after the backup maxima are sent, so
				// setProgressMax never receives 0, and update can never divide by zero once a
				// callback is present.
				if (mTotalCount == 0)
					mTotalCount = 1;
				mCallback.setProgressMax(mTotalCount);

			} catch (RemoteException e) {
				// A RemoteException is only printed; construction continues and progress reporting
				// is attempted again later.
				e.printStackTrace();
			}
		}
	}

	public void writeTo(OutputStream os) throws IOException {

		try {
			// The serializer shares the stream with the direct writes below and encodes in UTF-8.
			mSerializer.setOutput(os, "UTF-8");
			os.write(TAG_ASYNCML);
			os.write(TAG_REQUEST);
			os.write(TAG_SYNC);
			for (Long rawContactId : mDifferentialResults.createdContactList) {
				// Thread.interrupted clears the interrupt flag. Cancellation is reported as an
				// IOException carrying a SyncCancelledException cause because writeTo may throw
				// only IOException.
				if (Thread.interrupted()) {
					IOException ie = new IOException();
					ie.initCause(new SyncCancelledException("Sync Cancelled"));
					throw ie;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "create");
				mSerializer.attribute("", "data-type", "contact");
				// This flush pushes the buffered start tag into os before the CDATA opener is
				// written directly; without it the tag could land after the body.
				mSerializer.flush();
				os.write(CDATA);
				try {
					writeContact(rawContactId, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}
				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				// This flush sends the end tag before the next record's direct writes.
				mSerializer.flush();
				this.update();
			}
			for (Long rawContactId : mDifferentialResults.updatedContactList) {
				if (Thread.interrupted()) {
					IOException ie = new IOException();
					ie.initCause(new SyncCancelledException("Sync Cancelled"));
					throw ie;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "update");
				mSerializer.attribute("", "data-type", "contact");
				mSerializer.flush();
				os.write(CDATA);
				try {
					writeContact(rawContactId, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}
				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				mSerializer.flush();
				this.update();
			}
			for (Long rawContactId : mDifferentialResults.deletedContactList) {
				if (Thread.interrupted()) {
					IOException ie = new IOException();
					ie.initCause(new SyncCancelledException("Sync Cancelled"));
					throw ie;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "delete");
				mSerializer.attribute("", "data-type", "contact");
				mSerializer.flush();
				os.write(CDATA);
				try {
					// Deleted contacts are still written through writeContact, so subclasses must
					// handle ids for contacts that may no longer exist locally.
					writeContact(rawContactId, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}
				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				mSerializer.flush();
				this.update();
			}

			// The group loops never call update, so progress stays at the contact total while
			// groups are written.
			for (Long groupId : mDifferentialResults.createdGroupList) {
				if (Thread.interrupted()) {
					IOException ie = new IOException();
					ie.initCause(new SyncCancelledException("Sync Cancelled"));
					throw ie;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "create");
				mSerializer.attribute("", "data-type", "group");
				mSerializer.flush();
				os.write(CDATA);
				try {
					writeGroup(groupId, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}
				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				mSerializer.flush();
			}
			for (Long groupId : mDifferentialResults.updatedGroupList) {
				if (Thread.interrupted()) {
					IOException ie = new IOException();
					ie.initCause(new SyncCancelledException("Sync Cancelled"));
					throw ie;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "update");
				mSerializer.attribute("", "data-type", "group");
				mSerializer.flush();
				os.write(CDATA);
				try {
					writeGroup(groupId, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}
				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				mSerializer.flush();
			}
			for (Long groupId : mDifferentialResults.deletedGroupList) {
				if (Thread.interrupted()) {
					IOException ie = new IOException();
					ie.initCause(new SyncCancelledException("Sync Cancelled"));
					throw ie;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "delete");
				mSerializer.attribute("", "data-type", "group");
				mSerializer.flush();
				os.write(CDATA);
				try {
					writeGroup(groupId, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}
				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				mSerializer.flush();
			}

			// The closing tags are written directly, in the reverse order of the opening tags.
			os.write(TAG_SYNC_END);
			os.write(TAG_REQUEST_END);
			os.write(TAG_ASYNCML_END);
		} finally {
			os.flush();
			os.close();
		}
	}

	/**
	 * Maps contact progress onto 10..100 with integer division. For example, with a total of 4,
	 * the first contact gives 10 + 90/4 = 32 and the fourth gives 10 + 360/4 = 100.
	 */
	private void update() {
		if (mCallback != null && mTotalCount != 0) {
			// Contact progress is mapped onto the 10..100 range
			int progress = 10 + (++mCurrentCount * 90 / mTotalCount);
			try {
				mCallback.onProgressUpdate(progress);
				if (mSyncDirection.equals("backup")) {
					// For a backup, the raw contact count is also reported, as both the
					// per-content-type progress and the number.
					mCallback.onProgressUpdateByContentType(mCurrentCount, 1);
					mCallback.onProgressUpdateNumber(mCurrentCount, 1);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	protected abstract void writeContact(Long rawContactId, OutputStream os)
			throws IOException, SyncException;

	protected abstract void writeGroup(Long groupId, OutputStream os)
			throws IOException, SyncException;

}
