package com.renratro.android.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.persistent.SyncDatabase;
import com.renratro.android.util.Base64Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

/**
 * Writes file as base64 encoded data. This will be used to send the data for sync.
 */
public class PBContentSyncContentProducer implements ContentProducer, ProtocolConstants,
        MediaDBConstants {

    private static final Logger s_logger = LoggerFactory
            .getLogger(PBContentSyncContentProducer.class);

    private Uri mMediaUri;
    private long mDataId;
    protected final Context f_context;
    private final SyncDatabase f_database;
    private final ContentResolver f_resolver;
    private final ISyncCallback mCallback;
    private final AckingCallback f_ackCallback;

    /**
     * id must parse as a long, or construction fails with NumberFormatException.
     */
    public PBContentSyncContentProducer(Context context, ISyncCallback callback,
             AckingCallback handler,Uri mediaUri, String id) {
        f_context = context;
        f_database = new SyncDatabase(context);
        f_resolver = context.getContentResolver();
        mCallback = callback;
        f_ackCallback = handler;
        mMediaUri = mediaUri;
        mDataId = Long.valueOf(id);
    }

    /* (non-Javadoc)
     * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
     */
    public void writeTo(OutputStream os) throws IOException {
        // Closing the buffered stream also closes os. The database is closed on every path, so an
        // instance writes once.
        try {
            final OutputStream bos = new BufferedOutputStream(os);
            // A null URI leaves the body empty.
            if (mMediaUri != null) {
                writeContent(mMediaUri, bos);
            }

            bos.flush();
            bos.close();
        } catch (IOException up) {
            s_logger.error("writing to outputstream failed", up);
            throw up;
        } finally {
            f_database.close();
        }
    }

    private void writeContent(Uri mediaUri, OutputStream os) throws IOException {
        String contentType = getContentType(mediaUri);
       
        // Only the external image, audio and video URIs give a content type. Any other URI writes
        // nothing.
        if (contentType != null) {
            final Uri uri = ContentUris.withAppendedId(mediaUri, mDataId);
            final Cursor c = f_context.getContentResolver().query(uri, MEDIA_QUERY, null, null, null);
            // Assumes the id matches a row in the media table.
            c.moveToFirst();

            final long id = c.getLong(ID_COLUMN);
            final String title = c.getString(DISPLAY_NAME_COLUMN);
            final String mimeType = c.getString(MIMETYPE_COLUMN);
            // Size comes from the file on disk and only serves as the progress denominator. A
            // missing file gives 0.
            final long size = new File(c.getString(DATA_COLUMN)).length();
            c.close();
            
            s_logger.debug("Sending the binary title: " + title + ", mimeType: " + mimeType);
            final String hash = getHash(id, contentType);
            
            // Reports 0% to both the ack handler and the callback before any bytes are read.
            try {
                Message m = Message.obtain();
                m.arg1 = 0;
                f_ackCallback.sendAckWithProgress(m);
                mCallback.setProgressMax(100);
                mCallback.onProgressUpdate(0);
                mCallback.onEventTextChange("Sending file: " + title);
            } catch (RemoteException rm) {
                rm.printStackTrace();
            }

            final InputStream is = f_resolver.openInputStream(uri);
            writeData(is, hash, id, contentType, mimeType, title, size, os);
            is.close();
        }
    }

    private String getHash(long id, String contentType) {
        return f_database.retrieveHash(id, contentType);
    }

    private void writeData(InputStream is, String hash, long fileId, String contentType,
            String mimeType, String title, long size, OutputStream os) throws IOException {

        // Each chunk read is Base64-encoded on its own and flushed immediately.
        byte[] buf = new byte[1000];
        int nRead;
        int totalNRead = 0;
        do {
            nRead = Base64Util.readChunk(is, buf);
            if (nRead > 0) {
                os.write(Base64Util.encode(buf, 0, nRead).getBytes());
                os.flush();
            }
            // At end of stream nRead is -1, so the last ack is one byte short. A 2500-byte file
            // reports 40, 80, 100, then 99 (2499 * 100 / 2500). The update after the loop sends
            // 100.
            totalNRead = totalNRead + nRead;
            try {
                Message m = Message.obtain();
                // 100L keeps the product in long arithmetic. A zero size reports 100.
                m.arg1 = size > 0 ? (int) ((totalNRead * 100L) / size) : 100;
                f_ackCallback.sendAckWithProgress(m);
                mCallback.onProgressUpdate(m.arg1);
            } catch (RemoteException rm) {
                rm.printStackTrace();
            }
        } while (nRead > 0);

        try {
            mCallback.onProgressUpdate(100);
        } catch (RemoteException rm) {
            rm.printStackTrace();
        }
    }

    private String getContentType(Uri uri) {
        return (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? "vnd.android.cursor.dir/image"
                : (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? "vnd.android.cursor.dir/audio"
                        : (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? "vnd.android.cursor.dir/video" : null)));
    }

    /**
     * Maps the types from getContentType to data-type names. Other values give null, and a null
     * argument throws.
     */
    public String getDataType(String contentType) {
        return contentType.equals("vnd.android.cursor.dir/audio") ? "file-audio"
                : (contentType.equals("vnd.android.cursor.dir/image") ? "file-image"
                        : (contentType.equals("vnd.android.cursor.dir/video") ? "file-video" : null));
    }
}
