/*
 * Streams an acknowledgement document as the body of an HTTP entity. An ASYNCML/ACK envelope holds
 * one record per media item queued for upload, with the item's metadata, stored hash and
 * Base64-encoded bytes, followed by one self-closing record per entry in mAcks. Callers queue ids
 * per media type through transmit and add entries to mAcks before writeTo runs. The URI or URI
 * list given at construction decides which per-type queues are read. Each queued id is looked up
 * in the media store, opened through the content resolver and copied in chunks while progress goes
 * to the callback. writeTo then closes the output stream and the database opened in the
 * constructor.
 */
package com.renratro.android.filesync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renratro.android.net.ProtocolConstants;
import com.renratro.android.persistent.SyncDatabase;
import com.renratro.android.sync.MediaDBConstants;
import com.renratro.android.sync.SyncSummary;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.util.Base64Util;
import com.renratro.android.util.XmlEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

/**
 * The content producer that does writing. For XML and the base64-encoded
 * binaries.
 */
public class ContentSyncAckContentProducer implements ContentProducer , ProtocolConstants, MediaDBConstants
{
    private static final Logger s_logger = LoggerFactory.getLogger(ContentSyncAckContentProducer.class);
    
    private final SyncDatabase f_database;
    private final ContentResolver f_resolver;
    protected final Context f_context;

    /**
     * Written after all content records, in list order, so entries must be added before writeTo.
     */
    public ArrayList<SyncSummary.Ack> mAcks = new ArrayList<SyncSummary.Ack>();

    private Uri mMediaUri;
    
    private final SynchronizationManagerCallback synchronizationManagerCallback;

    /**
     * Constructs with a single media content URI to write.
     * 
     * @param context
     *            the context to use with the {@link SyncDatabase}
     * @param synchronizationManagerCallback
     *            receives progress and status updates
     * @param mediaUri
     *            the media content URI to write.
     */
    public ContentSyncAckContentProducer(Context context, SynchronizationManagerCallback synchronizationManagerCallback, Uri mediaUri)
    {
        f_context = context;
        // writeTo closes this database when it finishes.
        f_database = new SyncDatabase(context);
        f_resolver = context.getContentResolver();
        this.synchronizationManagerCallback = synchronizationManagerCallback;
        mMediaUri = mediaUri;
    }
    
    /**
     * Only one of mMediaUri and mMediaUris is set, depending on which constructor ran.
     */
    private ArrayList<Uri> mMediaUris;
    public ContentSyncAckContentProducer(Context context,SynchronizationManagerCallback synchronizationManagerCallback, ArrayList<Uri> mediaUris)
    {
        f_context = context;
        f_database = new SyncDatabase(context);
        f_resolver = context.getContentResolver();
        this.synchronizationManagerCallback = synchronizationManagerCallback;
        mMediaUris = mediaUris;
    }

    public void writeTo(OutputStream os) throws IOException
    {
        // Flushing and closing the buffer at the end also closes the stream passed in.
        BufferedOutputStream bos = new BufferedOutputStream(os);

        bos.write(TAG_ASYNCML);
        bos.write(TAG_ACK);        

        // A URI list takes precedence; with neither set, only the ack records go inside the
        // envelope.
        if (mMediaUris != null)
        {
            writeAllContent(bos);
        }
        else if (mMediaUri != null)
        {
            writeContent(mMediaUri, bos);
        }

        for (SyncSummary.Ack ack : mAcks)
        {
            writeAck(ack, bos);
        }

        bos.write(TAG_ACK_END);
        bos.write(TAG_ASYNCML_END);

        bos.flush();
        bos.close();

        f_database.close();

    }

    private void writeAllContent(OutputStream os) throws IOException
    {
        for (Uri mediaUri : mMediaUris)
        {
            writeContent(mediaUri, os);
        }

    }

    /**
     * Writes one content record per id queued through transmit for the type matching mediaUri. A
     * URI other than the external image, audio or video collection gives a null content type, and
     * a type with no queued ids gives a null list; both cases write nothing. Example: after
     * transmit("vnd.android.cursor.dir/image", "42"), the images URI leads to .../images/media/42
     * being queried and sent.
     */
    private void writeContent(Uri mediaUri, OutputStream os) throws IOException
    {
        String contentType = getContentType(mediaUri);

        if (contentType != null)
        {
            ArrayList<Long> list = getList(mediaUri);

            if (list != null)
            {

                Uri uri;
                for (Long dataId : list)
                {
                    uri = ContentUris.withAppendedId(mediaUri, dataId);
                    Cursor mediaCursor = f_context.getContentResolver().query(uri, MEDIA_QUERY, null, null, null);

                    // Columns are read by position: 0 id, 1 name, 2 file path, 3 mime type. This
                    // order must match MEDIA_QUERY. A media id deleted since it was queued is
                    // skipped.
                    if (mediaCursor == null || !mediaCursor.moveToFirst())
                    {
                        if (mediaCursor != null)
                        {
                            mediaCursor.close();
                        }
                        continue;
                    }

                    long id = mediaCursor.getLong(ID_COLUMN);
                    String name = mediaCursor.getString(DISPLAY_NAME_COLUMN);
                    String mimeType = mediaCursor.getString(MIMETYPE_COLUMN);
                    // Size is the byte length of the file at the stored path; it fills the size
                    // attribute and is the progress total.
                    long size = new File(mediaCursor.getString(DATA_COLUMN)).length();
                    mediaCursor.close();

                    if (s_logger.isDebugEnabled())
                    {
                        s_logger.debug("Sending the binary title: " + name + ", mimeType: "
                                + mimeType);
                    }

                    // The hash comes only from the sync database and is not computed here.
                    String hash = getHash(id, contentType);

                    // Resets the callback to 0 of 100 before each file.
                    synchronizationManagerCallback.updateProgress(0, 100);
                    synchronizationManagerCallback.updateStatusMessage("Sending File: " + name);
                    // The stream is closed in finally even when encoding or writing fails.
                    InputStream is = f_resolver.openInputStream(uri);
                    try
                    {
                        writeData(is, hash, id, contentType, mimeType, name, size, os);
                    }
                    finally
                    {
                        is.close();
                    }
                }
            }
        }
    }

    private String getHash(long id, String contentType)
    {
        return f_database.retrieveHash(id, contentType);
    }

    /**
     * Writes one record: an opening tag with an empty masterid and result SUCCESS, then a CDATA
     * section holding a content element whose body is the file in Base64, then the closing tags.
     * Name and MIME type are XML-encoded; the id, hash, content type and size are inserted as
     * given.
     */
    private void writeData(InputStream is, String hash, long id, String contentType, String mimeType,
            String name, long size, OutputStream os) throws IOException
    {

        os.write(("<record masterid=\"\" sourceid=\"" + id + "\" result=\"SUCCESS\" data-type=\"" + getDataType(contentType) + "\">")
                .getBytes());
        os.write(CDATA);
        os.write(("<content xmlns=\"http://content.android.sync.ama.renratro.com\" id=\""
                        + id
                        + "\" name=\"" + XmlEncoder.encode(name) + "\" hash=\"" + hash + "\" content-type=\""
                        + contentType + "\" mime-type=\"" + XmlEncoder.encode(mimeType) + "\" size=\"" + size + "\">") 
                        .getBytes());

        int nRead;
        // 2850 is a multiple of 3, so under standard Base64 a full chunk encodes to 3800
        // characters with no padding, and consecutive pieces join into one encoding.
        byte[] chunk = new byte[2850];

        int progress = 0;
        do
        {
            // Only the first nRead bytes are encoded; the loop ends at the first count that is not
            // positive.
            nRead = Base64Util.readChunk(is, chunk);
            if (nRead > 0)
            {
                os.write(Base64Util.encode(chunk, 0, nRead).getBytes());
            }
            progress += nRead;
            // Reports raw bytes read against the file size, e.g. 5700 of a 10000-byte file after
            // two full chunks.
            synchronizationManagerCallback.updateProgress(progress, (int)size);
        }
        while (nRead > 0);

        // Marks the file as 100 of 100 once the stream is exhausted, whatever byte count was last
        // reported.
        synchronizationManagerCallback.updateProgress(100, 100);

        os.write("</content>".getBytes());
        os.write(CDATA_END);
        os.write(TAG_RECORD_CONTENT_END);
    }

    /**
     * Writes a self-closing record with the ack's ids and result inserted without XML encoding;
     * data-type comes from getDataType.
     */
    private void writeAck(SyncSummary.Ack ack, OutputStream os) throws IOException
    {
        os.write(("<record masterid=\"" + ack.masterId + "\" sourceid=\"" + ack.sourceId
                + "\" result=\"" + ack.result + "\" data-type=\"" + getDataType(ack.contentType) + "\" />").getBytes());
    }

    /**
     * Matches only the three external collection URIs, using Uri.equals; any other URI gives null.
     */
    private String getContentType(Uri uri)
    {
        return (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) ? "vnd.android.cursor.dir/image"
                : (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) ? "vnd.android.cursor.dir/audio"
                        : (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) ? "vnd.android.cursor.dir/video" : null;
    }

    /**
     * Compares string forms; returns null for other URIs and also while no id of that type has
     * been queued.
     */
    private ArrayList<Long> getList(Uri uri)
    {
        return (uri.toString().equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) ? mAudioTransmit
                : (uri.toString().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) ? mImageTransmit
                        : (uri.toString().equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) ? mVideoTransmit
                                : null;
    }

    /**
     * Queues a media id under its content type, creating the list on first use. The id must parse
     * as a long, or Long.valueOf throws NumberFormatException. Another content type is ignored,
     * and a null one throws NullPointerException. Duplicates are kept, so an item is sent once per
     * call.
     */
    public void transmit(String contentType, String id)
    {
        if (contentType.equals("vnd.android.cursor.dir/audio") == true)
        {

            if (mAudioTransmit == null)
            {
                mAudioTransmit = new ArrayList<Long>();
            }

            mAudioTransmit.add(Long.valueOf(id));
        }
        else if (contentType.equals("vnd.android.cursor.dir/image") == true)
        {

            if (mImageTransmit == null)
            {
                mImageTransmit = new ArrayList<Long>();
            }

            mImageTransmit.add(Long.valueOf(id));
        }
        else if (contentType.equals("vnd.android.cursor.dir/video") == true)
        {

            if (mVideoTransmit == null)
            {
                mVideoTransmit = new ArrayList<Long>();
            }

            mVideoTransmit.add(Long.valueOf(id));
        }
    }
    
    /**
     * Per-type queues filled by transmit; each stays null until its first id.
     */
    public ArrayList<Long> mImageTransmit;
    public ArrayList<Long> mVideoTransmit;
    public ArrayList<Long> mAudioTransmit;
    
    /**
     * Maps a directory MIME type to a data-type value, e.g. vnd.android.cursor.dir/video to
     * file-video. Other types give null, which string concatenation writes as the text null.
     */
    public String getDataType(String contentType)
    {
        return (contentType.equals("vnd.android.cursor.dir/audio")) ? "file-audio" : (contentType.equals("vnd.android.cursor.dir/image")) ? "file-image" : 
            ((contentType.equals("vnd.android.cursor.dir/video")) ? "file-video" : null);
    }


}
