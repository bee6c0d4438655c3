/*
 * Builds the sync request body. For each media collection it writes one record per item in the
 * media store, carrying the item's id, name, SHA-256 hash, content type, MIME type and file size,
 * but not the file bytes. Hashes are cached in the sync database: the constructor computes missing
 * ones up front, and writeTo hashes only items still uncached. While writing, it deletes cached
 * hashes of items gone from the media store and records per-type item and deletion counts in the
 * given SyncResults, plus static image and video byte totals. Cancellation is an interrupt of the
 * current thread, checked between items.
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
import com.renratro.android.sync.SyncResults;
import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.util.SHA256Util;
import com.renratro.android.util.XmlEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

/**
 * The content producer that writes the sync request XML with the hashes of
 * the local media files.
 */
public class ContentSyncContentProducerHelper implements ContentProducer , ProtocolConstants, MediaDBConstants
{
    private static final Logger s_logger = LoggerFactory.getLogger(ContentSyncContentProducerHelper.class);
    
    private final SyncDatabase mDatabase;
    private final ContentResolver mResolver;
    protected final Context mContext;
    /**
     * writeContent increments its item counters and overwrites its deletion counts.
     */
    private SyncResults mSyncResults;

    /**
     * Static, so shared by all instances; writeContent adds to these on each pass and nothing here
     * zeroes them except the setters.
     */
    private static long mTotalSizeOfImages = 0;
    private static long mTotalSizeOfVideos = 0;
    
    private Uri mMediaUri;

    public ContentSyncContentProducerHelper(Context context, SyncResults syncResults, ArrayList<Uri> mediaUris) throws SyncCancelledException
    {
        mContext = context;
        mDatabase = new SyncDatabase(context);
        mResolver = context.getContentResolver();
        mMediaUris = mediaUris;
        mSyncResults = syncResults;
        // Hashing runs during construction, so building an instance reads every uncached file and
        // throws SyncCancelledException if the thread is interrupted.
        populateAllMediaHash();
    }
    private ArrayList<Uri> mMediaUris;
    
    public ContentSyncContentProducerHelper(Context context, SyncResults syncResults, Uri mediaUri) throws SyncCancelledException
    {
        mContext = context;
        mDatabase = new SyncDatabase(context);
        mResolver = context.getContentResolver();
        mMediaUri = mediaUri;
        mSyncResults = syncResults;
        populateMediaHash();

    }

    public void writeTo(OutputStream os) throws IOException
    {
        os.write(TAG_ASYNCML);
        os.write(TAG_REQUEST);
        os.write(TAG_SYNC);
        if (mMediaUris != null)
        {
            
            try
            {
                writeAllContent(os);
            }
            catch (SyncCancelledException e)
            {
                // writeTo may only throw IOException, so cancellation is rethrown as one with the
                // message Sync cancelled.
                throw new IOException("Sync cancelled");
            }
            
        }
        else if (mMediaUri != null)
        {
            try 
            {
                writeContent(mMediaUri, os);
            }
            catch (SyncCancelledException e)
            {
                throw new IOException("Sync cancelled");
            }
        }
        os.write(TAG_SYNC_END);
        os.write(TAG_REQUEST_END);
        os.write(TAG_ASYNCML_END);

        os.flush();
        // Closes the caller's stream, then the database opened in the constructor.
        os.close();
        
        mDatabase.close();

    }


    /**
     * Makes sure a cached hash exists for every item in each collection. A failure other than
     * cancellation is logged and ends only that collection, so the next URI is still processed.
     * Cancellation propagates. One 4096-byte buffer serves every item of a collection.
     */
    public void populateAllMediaHash()throws SyncCancelledException
    {
    	s_logger.info("Populating media hashes");
        if (mMediaUris != null)
        {
            for (Uri mediaUri : mMediaUris)
            {
	        	Cursor mediaCursor = null;
	        	try {
	        	    
	        	    String contentType = getContentType(mediaUri);
	        	    mediaCursor = mContext.getContentResolver().query(mediaUri, MEDIA_QUERY, null, null, null);
	        	
	        	    byte[] buf = new byte[4096];
	        	    while(mediaCursor.moveToNext()) {
	
	                    long id = mediaCursor.getLong(ID_COLUMN);
	                    
	                    setHash(id, mediaUri, contentType, buf);
	                   // Thread.interrupted clears the interrupt flag as it reads it, so the
	                   // cancellation surfaces once, as this exception.
	                   if (Thread.interrupted())
	        	       {
	        	           throw new SyncCancelledException("Sync cancelled");
	        	       }
	        	    }
	            }
                catch( SyncCancelledException e){
                    throw e;
                }
                catch(Exception e) {
                    s_logger.warn("Failed to populate hash", e);
                }
                finally {
               	 // In finally, so the cursor is closed on cancellation too; a failed close is only
               	 // logged.
               	 if( mediaCursor != null ) {
               		 try {
               			 mediaCursor.close();
               		 }
               		 catch( Exception e) { 
               			s_logger.debug("Failed to close media cursor. Oh well", e);
               		 }
               	 }
                }   
            }
        }
    }
    
    /**
     * Does the same as populateAllMediaHash for the single URI, allocating a fresh buffer per
     * item.
     */
    public void populateMediaHash()throws SyncCancelledException
    {
        if(mMediaUri != null)
        {
        	Cursor mediaCursor = null;
            try {
                String contentType = getContentType(mMediaUri);
                mediaCursor = mContext.getContentResolver().query(mMediaUri, MEDIA_QUERY, null, null, null);

                while(mediaCursor.moveToNext()) {

                    long id = mediaCursor.getLong(ID_COLUMN);
                    setHash(id, mMediaUri, contentType, new byte[4096]);
                    if (Thread.interrupted())
                    {
                        throw new SyncCancelledException("Sync cancelled");
                    }
                }       
            }
            catch(SyncCancelledException e){
                throw e;
            }
            catch(Exception e) {
                s_logger.warn("Unable to populateMediaHash:", e);                
            }
            // Reached after the loop ends or after a logged failure; close errors are ignored.
            if( mediaCursor != null ) {
                try {
                    mediaCursor.close();
                }
                catch( Exception e) { }
            }   
        }
    }
    
    /**
     * Computes and stores a hash only when the database has none for this id and content type, so
     * cached items are not read again. buf is only scratch space for reading.
     */
    public void setHash(long id, Uri mediaUri, String contentType, byte[] buf) throws IOException
    {
        String hash = mDatabase.retrieveHash(id, contentType);

        if (hash == null)
        {  
            // Get the hash
            Uri uri = ContentUris.withAppendedId(mediaUri, id);
            InputStream is = mResolver.openInputStream(uri);
            hash = SHA256Util.generateSHA256HashString(is, buf);
            mDatabase.setHash(id, contentType, hash);               
        }
    }
    
    
    protected void writeAllContent(OutputStream os) throws IOException, SyncCancelledException
    {
        for (Uri mediaUri : mMediaUris)
        {
            writeContent(mediaUri, os);
        }

    }

    /**
     * Writes a record for every item the media store lists under mediaUri, then prunes stale
     * hashes. Example: the database holds image ids 1, 2 and 3 and the store lists 2, 3 and 4.
     * Records go out for 2, 3 and 4, and id 4 is hashed now. Id 1 is left in hashToRemove, its
     * hash is removed and mImageDeleteServer becomes 1.
     */
    private void writeContent(Uri mediaUri, OutputStream os) throws IOException, SyncCancelledException
    {

        // Checks for cancellation before touching the database, then again before each row.
        if (Thread.interrupted())
        {
            throw new SyncCancelledException("Sync cancelled");
        }
        s_logger.info("Writing Content");
        String contentType = getContentType(mediaUri);
        ArrayList<Long>  hashToRemove = new ArrayList<Long>();
       
        // Starts as every id with a cached hash for this type; ids seen in the media store are
        // taken out below, leaving those no longer present locally.
        hashToRemove = mDatabase.getListForContentType(contentType);
        
        
        if (contentType != null)
        {
            
        	Cursor mediaCursor = null;
                mediaCursor = mContext.getContentResolver().query(mediaUri, MEDIA_QUERY, null, null, null);
                byte[] buf = new byte[4096];
            
                while(mediaCursor.moveToNext()) {
                    if (Thread.interrupted())
                    {
                        throw new SyncCancelledException("Sync cancelled");
                    }
                    long id = mediaCursor.getLong(ID_COLUMN);
                    String name = mediaCursor.getString(DISPLAY_NAME_COLUMN);
                    String mimeType = mediaCursor.getString(MIMETYPE_COLUMN);
                    // Normally a cache hit after the constructor's pass; items added since then
                    // are hashed here.
                    String hash = getHash(id, mediaUri, contentType, buf);
                    long size = new File(mediaCursor.getString(DATA_COLUMN)).length();
                    
                    // Only image and video sizes add to the static totals; audio sizes are not
                    // summed.
                    if (contentType.equals("vnd.android.cursor.dir/image")){
                        mTotalSizeOfImages += size;                    
                    } else if (contentType.equals("vnd.android.cursor.dir/video")){
                        mTotalSizeOfVideos += size;
                    }
                    //Write the Hash
                    writeHash(hash, id, contentType, mimeType, name, size, os );
                        
                    // Removes by value, not by index; an id that was never cached leaves the list
                    // unchanged.
                    hashToRemove.remove(Long.valueOf(id));
                    
                    if(contentType.equals("vnd.android.cursor.dir/image")) mSyncResults.mNumTotalImages++;
                    if(contentType.equals("vnd.android.cursor.dir/audio")) mSyncResults.mNumTotalAudios++;
                    if(contentType.equals("vnd.android.cursor.dir/video")) mSyncResults.mNumTotalVideos++;
       
                } 
                
                for(Long id: hashToRemove)
                {
                    //remove extra hashes
                    mDatabase.removeHash(id, contentType);
                }
                
                // The deletion count replaces any earlier value for the type rather than adding to
                // it.
                if(contentType.equals("vnd.android.cursor.dir/image"))mSyncResults.mImageDeleteServer = hashToRemove.size();
                if(contentType.equals("vnd.android.cursor.dir/audio"))mSyncResults.mAudioDeleteServer = hashToRemove.size();
                if(contentType.equals("vnd.android.cursor.dir/video"))mSyncResults.mVideoDeleteServer = hashToRemove.size();
                mediaCursor.close();
                s_logger.info("Finished writing content");
        }    
    }

    /**
     * Writes one record whose CDATA holds a self-closing content element, with no file bytes;
     * name, content type and MIME type are XML-encoded.
     */
    public void writeHash(String hash, long id, String contentType, String mimeType, String name, long size, OutputStream os) throws IOException{
        
        os.write(TAG_RECORD_CONTENT);
        os.write(CDATA);
        os.write(("<content xmlns=\"http://content.android.sync.ama.renratro.com\" id=\""
                        + id
                        + "\" name=\"" + XmlEncoder.encode(name) + "\" hash=\"" + hash
                        + "\" content-type=\"" + XmlEncoder.encode(contentType) + "\" mime-type=\"" + XmlEncoder.encode(mimeType)
                        + "\" size=\"" + size + "\"/>").getBytes());
        os.write(CDATA_END);
        os.write(TAG_RECORD_CONTENT_END);
    
    }
    
    public static long getTotalSizeOfImages()
    {
        return mTotalSizeOfImages;
    }

    public static void setTotalSizeOfImages(long val)
    {
        mTotalSizeOfImages = val;
    }

    public static long getTotalSizeOfVideos()
    {
        return mTotalSizeOfVideos;
    }

    public static void setTotalSizeOfVideos(long val)
    {
        mTotalSizeOfVideos = val;
    }
    

    /**
     * Same lookup-or-compute as setHash, but returns the hash, cached or newly computed.
     */
    private String getHash(long id, Uri mediaUri, String contentType, byte[] buf)
            throws IOException
    {
        String hash = mDatabase.retrieveHash(id, contentType);

        if (hash == null)
        {  
            // Get the hash
            Uri uri = ContentUris.withAppendedId(mediaUri, id);
            InputStream is = mResolver.openInputStream(uri);
            hash = SHA256Util.generateSHA256HashString(is, buf);
            mDatabase.setHash(id, contentType, hash);               
        }

        return hash;
    }

    /**
     * Same mapping as in the ack producer; for any other URI writeContent writes nothing.
     */
    private String getContentType(Uri uri)
    {
        return (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) ? "vnd.android.cursor.dir/image"
                : (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) ? "vnd.android.cursor.dir/audio"
                        : (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) ? "vnd.android.cursor.dir/video" : null;
    }
    
    /**
     * Null when the instance was built with a URI list.
     */
    public Uri getMediaUri()
    {
        return mMediaUri;
    }

}
