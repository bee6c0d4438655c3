/*
 * Turns a streamed HTTP sync response into a SyncSummary by pulling XML tags one at a time. Each
 * operation body goes to the subclass's handleContactXml. Its ack is collected and counted by
 * operation type, and commitContactBatch runs at every multiple of CONTACTS_BATCH_SAVE handled
 * contacts and once more after the last operation. A summary element sets the total that update
 * reports through the callback. A server error element ends the parse with a SyncException.
 */
package com.renratro.android.contactsync;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.base.BaseErrorCodes;
import com.renratro.android.base.BaseException;
import com.renratro.android.sync.SyncSummary;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a streamed sync response: optional empty <processing> elements, then <asyncml><response>
 * holding <operation> and <summary> elements. Each operation goes to handleContactXml, and acks
 * are committed in batches of CONTACTS_BATCH_SAVE.
 */
public abstract class BaseContactSyncResponseHandler implements
		ResponseHandler<SyncSummary> {
	/**
	 * Progress total: the sum of the summary attribute values, raised to 1 when that sum is 0. It
	 * stays 0 until a summary is read.
	 */
	private int mTotalCount;
	/**
	 * Progress count. Only update advances it, and this class never resets it.
	 */
	private int mCurrentCount;
	private static final String TAG = BaseContactSyncResponseHandler.class
			.getSimpleName();
	protected static final Logger s_logger = LoggerFactory
			.getLogger(BaseContactSyncResponseHandler.class);
	protected final String mValidAccountTypes;
	/**
	 * Filled from getAccountTypeAndName only when the preferences hold a connected account type.
	 */
	public String accounts[];

	protected final Context mContext;
	protected Account mDefaultAccount = null;
	protected SynchronizationManagerCallback synchronizationManagerCallback;

	protected final AppPrefs mAppPref;

	public BaseContactSyncResponseHandler(
			Context context,
			SynchronizationManagerCallback synchronizationManagerCallback,
			String validAccountTypes) {
		mContext = context;
		this.synchronizationManagerCallback = synchronizationManagerCallback;
		mValidAccountTypes = validAccountTypes;

		mAppPref = new AppPrefs(mContext);
		// Read once here. It divides the handled count at every operation, so a zero value makes
		// the modulo throw ArithmeticException.
		CONTACTS_BATCH_SAVE = mAppPref.getSyncSaveBatch();
	}

	public static final int TYPE = 0;
	public static final int NAME = 1;
	public static final int GROUPID = 2;

	public static final String CREATE_COUNT = "create-count";
	public static final String UPDATE_COUNT = "update-count";
	public static final String DELETE_COUNT = "delete-count";

	public int CONTACTS_BATCH_SAVE;

	protected abstract SyncSummary.Ack handleContactXml(final String contactXmlStr,
			final String operationType) throws ContactHandlerException;


	/**
	 * The base version commits nothing and returns false, and _handleResponse ignores the result.
	 */
	protected boolean commitContactBatch(
			final Collection<SyncSummary.Ack> ackList, int start)
			throws SyncException {
		return false;
	}


	@Override
	public SyncSummary handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {
		try {
			// Parser failures become ClientProtocolException. A BaseException travels as the cause
			// of an IOException, since ResponseHandler lets this method throw only IOException
			// types.
			return _handleResponse(response);
		} catch (XmlPullParserException e) {
			throw new ClientProtocolException(e);
		} catch (IllegalStateException e) {
			throw new ClientProtocolException(e);
		} catch (BaseException e) {
			SyncSummary retVal = new SyncSummary();
			retVal.syncException = (SyncException) e;
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * The base version returns null, which leaves accounts null.
	 */
	public String[] getAccountTypeAndName() {
		return null;
	}

	private SyncSummary _handleResponse(HttpResponse response)
			throws XmlPullParserException, IllegalStateException, IOException,
			BaseException {
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		// A null encoding lets the parser take the encoding from the XML itself.
		parser.setInput(response.getEntity().getContent(), null);

		parser.nextTag();

		/* SKIP PROCESSING NODES */
		while (parser.getName().equals("processing")) {
			// Each processing element must be empty. nextTag goes straight to its end tag, and
			// text or a child element makes this fail.
			parser.require(XmlPullParser.START_TAG, null, "processing");
			parser.nextTag(); // content
			parser.require(XmlPullParser.END_TAG, null, "processing");
			parser.nextTag();
		}

		/* ASYNCML START TAG */
		parser.require(XmlPullParser.START_TAG, null, "asyncml");

		parser.nextTag();

		// An error element as the first child of asyncml aborts the whole sync. Its message
		// attribute is used as both the exception message and its detail.
		if (parser.getName().equals("error")) {
			String message = parser.getAttributeValue(null, "message");
			String operation = parser.getAttributeValue(null, "operation");
			throw new SyncException(message, BaseErrorCodes.ERROR_CODE_SERVER_ERROR, message, operation);
		}
		if (mValidAccountTypes != null && !mValidAccountTypes.equals("")) {
			mDefaultAccount = QueryUtil.findAccount(mContext,
					mValidAccountTypes);
		}

		// RESPONSE START TAG
		parser.require(XmlPullParser.START_TAG, null, "response");

		int progressCounter = 0;
		// count of handled contacts at the start of the current batch
		int batchStart = progressCounter;
		SyncSummary summary = new SyncSummary();

		summary.ackList = new ArrayList<SyncSummary.Ack>();
		s_logger.debug("getConnectedBlurAccountType() = "
				+ mAppPref.getConnectedBlurAccountType());

		if (mAppPref.getConnectedBlurAccountType() != null) {
			accounts = getAccountTypeAndName();
		}
		parser.nextTag();
		// Any other tag ends the loop, and it must then be the response end tag.
		while (parser.getName().equals("operation")
				|| parser.getName().equals("summary")) {
			// Checked before each element. Thread.interrupted also clears the interrupt flag.
			if (Thread.interrupted()) {
				throw new SyncCancelledException("Sync cancelled");
			}

			if (parser.getName().equals("operation")) {
				String operationType = parser.getAttributeValue(null, "type");
				// This uses next rather than nextTag so the operation's text content is read as
				// one text node.
				parser.next();
				String contactXmlStr = parser.getText();
				SyncSummary.Ack ack = null;
				try {
					ack = handleContactXml(contactXmlStr,
							operationType);
					// Progress and the batch counter advance only on success. A
					// ContactHandlerException skips the contact and leaves no ack.
					update();
					progressCounter++;
				} catch (ContactHandlerException e) {
					s_logger.error("Failed to handle contact. Skipping.", e);
				}

				if (ack != null) {
					summary.ackList.add(ack);

					if (operationType.equals("create")) {
						summary.createCount++;
					} else if (operationType.equals("update")) {
						summary.updateCount++;
					} else if (operationType.equals("delete")) {
						summary.deleteCount++;
					} else {
						s_logger.error("Invalid operationType: "
								+ operationType);
					}
				}

				// Example with a batch size of 50: after the 50th handled contact, acks are
				// committed from start 0 and batchStart becomes 50. The remainder goes out in the
				// final commit after the loop.
				if (progressCounter % CONTACTS_BATCH_SAVE == 0) {
					s_logger.debug("Saving batch of contacts : "
							+ batchStart + "," + progressCounter);
					Log.d(TAG, "Saving batch of contacts : " + batchStart
							+ "," + progressCounter);
					commitContactBatch(summary.ackList, batchStart);
					batchStart = progressCounter;
				}

				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "operation");
			} else if (parser.getName().equals("summary")) {
				// Every attribute is added whatever its name: create-count 3 and update-count 2
				// give a total of 5.
				int attributeCount = parser.getAttributeCount();
				// The loop also re-enters here on the </summary> end tag. There getAttributeCount
				// returns -1, so nothing is added twice.
				if (attributeCount > -1) {
					for (int i = 0; i < attributeCount; i++) {
						try {
							int opCount = Integer.parseInt(parser
									.getAttributeValue(i));

							summary.totalOperation += opCount;
						} catch (NumberFormatException e) {
							s_logger.error("Can't parse the summary", e);
						}
						mTotalCount = summary.totalOperation;
						if (mTotalCount == 0)
							mTotalCount = 1;
					}
				}
			}

			parser.nextTag();
		}
		// Commits the operations handled since the last full batch.
		commitContactBatch(summary.ackList, batchStart);
		parser.require(XmlPullParser.END_TAG, null, "response");

		// ASYNCML END TAGS
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, "asyncml");

		return summary;
	}

	/**
	 * Reports the count before the increment, so the first contact reports 0. The total stays 0
	 * until a <summary> has been read.
	 */
	private void update() {
		int progress = mCurrentCount;
		mCurrentCount = progress + 1;
		// Runs on the parsing thread, once per successfully handled contact.
		synchronizationManagerCallback.updateProgress(progress, mTotalCount);
	}


}
