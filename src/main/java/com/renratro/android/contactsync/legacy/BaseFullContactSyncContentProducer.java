/*
 * A ContentProducer that writes a full sync request: the opening tags, then all contacts and all
 * groups through the abstract writeAllContacts and writeAllGroups, then the closing tags. The
 * stream is flushed and closed in every case.
 */
package com.renratro.android.contactsync.legacy;

import android.content.Context;

import com.renratro.android.contactsync.results.FullSyncResults;
import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.sync.ISyncCallback;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

public abstract class BaseFullContactSyncContentProducer implements ContentProducer, ProtocolConstants {
	private static final Logger s_logger = LoggerFactory.getLogger(
			BaseFullContactSyncContentProducer.class);


	protected final FullSyncResults mFullSyncResults;

	protected final Context mContext;
	/**
	 * The constructor does not set this field, and it is not final, so it stays null unless a
	 * subclass assigns it.
	 */
	protected ISyncCallback mCallback;

	public BaseFullContactSyncContentProducer(Context context,
			FullSyncResults fullSyncResults) {
		mContext = context;
		mFullSyncResults = fullSyncResults;
	}

	public void writeTo(OutputStream os) throws IOException {
		try {

			os.write(TAG_ASYNCML);
			os.write(TAG_REQUEST);
			os.write(TAG_SYNC);
			try {
				writeAllContacts(os);
				writeAllGroups(os);
			} catch (SyncException e) {
				// Every SyncException, not only a cancellation, is rethrown as an IOException with
				// the message "Sync Cancelled" and the original exception as its cause.
				IOException ie = new IOException("Sync Cancelled");
				ie.initCause(e);
				throw ie;
			}
			os.write(TAG_SYNC_END);
			os.write(TAG_REQUEST_END);
			os.write(TAG_ASYNCML_END);
		} finally {
			os.flush();
			os.close();
		}
	}



	protected abstract void writeAllContacts(OutputStream os) throws IOException, SyncException;

	protected abstract void writeAllGroups(OutputStream os) throws IOException, SyncException;
}
