package com.renratro.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.util.Xml;

import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.sync.exceptions.SyncCancelledException;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the call history information of this handset as xml. This will be used to send the data
 * for sync.
 */
public class CallLogContentProducer implements ContentProducer, ProtocolConstants {

    private static final Logger sLogger = LoggerFactory.getLogger(CallLogContentProducer.class);
    private ISyncCallback mCallback;
    private XmlSerializer mSerializer;
    private int mTotalCount = 0;
    private int mCurrentCount = 0;
    private int mProgress = 0;
    private Cursor mCallLogCursor;
    private static final String[] CALLS_PROJECTION = { Calls.NUMBER, Calls.DATE, Calls.DURATION,
            Calls.TYPE, Calls.NEW, Calls.CACHED_NAME, Calls.CACHED_NUMBER_TYPE,
            Calls.CACHED_NUMBER_LABEL, };

    /**
     * Queries the whole call log up front, so the count sent to the callback and the rows written
     * later come from one cursor.
     */
    public CallLogContentProducer(Context context, ISyncCallback callback) {
        mCallback = callback;
        mSerializer = Xml.newSerializer();
        mCallLogCursor = context.getContentResolver().query(CallLog.CONTENT_URI, CALLS_PROJECTION,
                null, null, null);
        mTotalCount = mCallLogCursor.getCount();

        if (mCallback != null) {
            try {
                // An empty log still reports a maximum of 1, so progress never divides by zero.
                // This only happens when a callback is present.
                if (mTotalCount == 0) {
                    mTotalCount = 1;
                }
                mCallback.setProgressMax(mTotalCount);
            } catch (RemoteException rm) {
                rm.printStackTrace();
            }
        }
    }

    /**
     * The envelope tags go straight to the stream, and the call log goes through the serializer.
     * Nothing is serialized before the opening tags, so their order holds.
     */
    public void writeTo(OutputStream os) throws IOException {
        try {
            mSerializer.setOutput(os, "UTF-8");
            os.write(TAG_ASYNCML);
            os.write(TAG_REQUEST);
            os.write(TAG_SYNC);
            mSerializer.startTag("", "calllog");
            mSerializer.attribute(null, "count", String.valueOf(mCallLogCursor.getCount()));

            int columnCount = CALLS_PROJECTION.length;

            while (mCallLogCursor.moveToNext()) {
                // Thread.interrupted clears the flag. Cancellation surfaces as an IOException
                // caused by SyncCancelledException, because writeTo may only throw IOException.
                if (Thread.interrupted()) {
                    IOException ioe = new IOException();
                    ioe.initCause(new SyncCancelledException("Sync Cancelled"));
                    throw ioe;
                }

                mSerializer.startTag("", "call");

                for (int i = 0; i < columnCount; i++) {
                    // Null columns are left out, and each attribute is named after its cursor
                    // column.
                    if (!mCallLogCursor.isNull(i)) {
                        mSerializer.attribute("", mCallLogCursor.getColumnName(i),
                                mCallLogCursor.getString(i));

                    }
                }
                mSerializer.endTag("", "call");
                update();
            }

            mSerializer.endTag("", "calllog");
            // Pushes the serializer's buffered calllog XML into the stream before the raw closing
            // tags are written after it.
            mSerializer.flush();
            os.write(TAG_SYNC_END);
            os.write(TAG_REQUEST_END);
            os.write(TAG_ASYNCML_END);
        } finally {
            // Closes the stream and the cursor on success, failure or cancellation, so an instance
            // can write only once.
            mCallLogCursor.close();
            try {
                os.flush();
            } finally {
                os.close();
            }
        }
    }

    private void update() {
        mCurrentCount++;
        // Whole-number percentage, e.g. row 3 of 8 gives 300 / 8 = 37.
        mProgress = (mCurrentCount * 100) / mTotalCount;
        if (mCallback == null) {
            return;
        }
        try {
            mCallback.onProgressUpdate(mProgress);
        } catch (RemoteException rm) {
            rm.printStackTrace();
        }
    }

}
