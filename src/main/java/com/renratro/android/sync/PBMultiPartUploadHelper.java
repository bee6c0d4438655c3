package com.renratro.android.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Opens a media file for upload and reports the start of the upload progress.
 */
public class PBMultiPartUploadHelper implements MediaDBConstants {

    private static final Logger s_logger = LoggerFactory
            .getLogger(PBContentSyncContentProducer.class);
    /**
     * Two megabytes: 2 * 1024 * 1024 = 2097152 bytes.
     */
    private static final long MAX_CHUNK_SIZE = 2 * 1024 * 1024;
    private Uri mMediaUri;
    private long mDataId;
    protected final Context f_context;
    private InputStream is = null;
    private long size = 0;
    private final ContentResolver f_resolver;
    private final ISyncCallback mCallback;
    private final AckingCallback f_ackCallback;

    /**
     * id must parse as a long, or construction fails with NumberFormatException.
     */
    public PBMultiPartUploadHelper(Context context, ISyncCallback callback, AckingCallback handler,
            Uri mediaUri, String id) {
        f_context = context;
        f_resolver = context.getContentResolver();
        mCallback = callback;
        f_ackCallback = handler;
        mMediaUri = mediaUri;
        mDataId = Long.valueOf(id);
    }

    /**
     * Reads the media row, reports 0% progress and opens the file into the is field. Only the
     * three external media URIs are handled, and the returned flag is never set to true here.
     */
    public boolean uploadFile() {
        String contentType = getContentType(mMediaUri);
        boolean uploadSucceed = false;
        long id;
        if (contentType != null) {
            final Uri uri = ContentUris.withAppendedId(mMediaUri, mDataId);
            final Cursor cursor = f_context.getContentResolver().query(uri, MEDIA_QUERY, null, null,
                    null);
            // Assumes the id matches a row in the media table.
            cursor.moveToFirst();

            id = cursor.getLong(ID_COLUMN);
            final String title = cursor.getString(DISPLAY_NAME_COLUMN);
            final String mimeType = cursor.getString(MIMETYPE_COLUMN);
            // Kept in a field. A missing file gives 0.
            size = new File(cursor.getString(DATA_COLUMN)).length();
            cursor.close();

            s_logger.debug("Sending the binary title: " + title + ", mimeType: " + mimeType);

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

            // If the file is missing, is stays null and the failure is only logged. Nothing reads
            // the stream, so it is closed again at once.
            try {
                is = f_resolver.openInputStream(uri);
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                s_logger.error("File Not Found Exception!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return uploadSucceed;
    }
    private String getContentType(Uri uri) {
        return (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? "vnd.android.cursor.dir/image"
                : (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? "vnd.android.cursor.dir/audio"
                        : (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? "vnd.android.cursor.dir/video" : null)));
    }
}
