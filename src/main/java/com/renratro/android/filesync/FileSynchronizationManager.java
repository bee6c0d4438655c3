/*
 * Sends the device's media collections to a server in two phases. scan reads a list of MediaStore
 * URIs from its parameter table, builds one content-producer helper per URI and stores them in a
 * field. sync must run after scan. For each helper, sync posts its content as a "sync" request,
 * passes the response to a response handler, then posts an "ack" or "ack-cancel" request whose
 * body comes from an ack producer for that URI. The helper list is the only state the two calls
 * share, and progress and status go to the callback held by the base class.
 */
package com.renratro.android.filesync;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.sync.ErrorCodes;
import com.renratro.android.sync.SyncDirection;
import com.renratro.android.sync.SyncResults;
import com.renratro.android.sync.SynchronizationManager;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;

public class FileSynchronizationManager extends SynchronizationManager
{

	public static final String OPTION_KEY_FILE_MEDIA_URI_LIST   = "OptionKeyMediaUriList";
	private final Logger                          logger        = LoggerFactory.getLogger(FileSynchronizationManager.class);
	/**
	 * Set by scan and read by sync; it stays null until a scan completes, and sync checks for that
	 * before doing any work.
	 */
	private Vector<ContentSyncContentProducerHelper> contentSyncContentProducerHelpers;

	public FileSynchronizationManager(Context context,
			SynchronizationManagerCallback synchronizationManagerCallback,
			JabberServiceDao jabberServiceDao, BaseResourceBundle resourceBundle)
	{
		super(context, synchronizationManagerCallback, jabberServiceDao, resourceBundle);
	}

	@Override
	public void scan(Hashtable<String, ?> parameters) throws SyncException
	{
		SynchronizationManagerCallback callback = getSynchronizationManagerCallback();
		// Progress starts at 0 of 100 here and is set to 100 of 100 only when sync finishes its
		// loop.
		callback.updateProgress(0,100);
		callback.updateStatusMessage("Syncing Media...");
		// Passed to every helper built below; sync creates and returns a separate SyncResults of
		// its own.
		SyncResults syncResults = new SyncResults();

		//check parameters first
		ArrayList<Uri> mediaUris = null;
		Object uriListPrefObj = parameters.get(OPTION_KEY_FILE_MEDIA_URI_LIST);
		// Only an ArrayList is accepted, and elements that are not Uri are skipped, so a list
		// holding no Uri yields an empty but non-null list and scan succeeds with no helpers.
		if (uriListPrefObj != null && uriListPrefObj instanceof ArrayList)
		{
			@SuppressWarnings("rawtypes")
			ArrayList uriListObj = (ArrayList)uriListPrefObj;
			mediaUris = new ArrayList<Uri>();
			
			for (Object uriObj : uriListObj)
			{
				if (uriObj instanceof Uri)
				{
					mediaUris.add((Uri)uriObj);
				}
			}
		}
		
		
		//check variables after retrieving from parameter object
		if (mediaUris == null)
		{
			// mediaUris is still null when the key is missing or its value is not an ArrayList.
			logger.error("Scan does not have MediaUris set; Scan is failing.");
			throw new SyncException("File sync can options not properly set.", "25", "");
		}
		
		
		Vector<ContentSyncContentProducerHelper> contentSyncContentProducerHelperList = new Vector<ContentSyncContentProducerHelper>();
		// The helper constructor can throw SyncCancelledException, which is rethrown as
		// SyncException; the field is assigned only after every helper is built, so a cancelled
		// scan leaves the previous list in place.
		try
		{
			for (Uri mediaUri : mediaUris)
			{
				contentSyncContentProducerHelperList.add(new ContentSyncContentProducerHelper(getContext(), syncResults, mediaUri));
			}
			
			setContentSyncContentProducerHelpers(contentSyncContentProducerHelperList);
		}
		catch (SyncCancelledException e)
		{
			logger.error("Sync cancelled during scan!", e);
			throw new SyncException("File sync cancelled.", "25", "");
		}
	}

	@Override
	public SyncResults sync(SyncDirection syncDirection, boolean automaticSync) throws SyncException, SyncCancelledException, ClientProtocolException, IOException
	{
		// Reached when sync is called before any scan has completed.
		if (getContentSyncContentProducerHelpers() == null)
		{
			String errorMsg = "Content Sync Content Producer Helpers not properly set; Did you scan first?";
			logger.error(errorMsg);
			throw new SyncException(errorMsg, ErrorCodes.ERROR_CODE_SENDING_FILES_IO, "File Sync");
		}
		
		// Filled by each URI's response handler and returned once every helper has been processed.
		SyncResults syncResults = new SyncResults();

		for (ContentSyncContentProducerHelper contentSyncContentProducerHelper : getContentSyncContentProducerHelpers())
		{
			Uri mediaUriSyncing = contentSyncContentProducerHelper.getMediaUri();
			// The header names the media type; for any URI other than the three external
			// collections it is null.
			HttpPost syncRequest = generatePostRequest("sync", httpFileHeaderFromUri(mediaUriSyncing), syncDirection, automaticSync);
			
			// The helper writes the request body itself through the EntityTemplate.
			syncRequest.setEntity(new EntityTemplate(contentSyncContentProducerHelper));
			HttpResponse httpResponse = submitSyncRequest(syncRequest);
			
			//Prepare Ack Content Producer
			Context context = getContext();
			// The ack body is produced per URI, so each sync request gets its own ack or
			// ack-cancel.
			ContentSyncAckContentProducer contentSyncAckContentProducer = new ContentSyncAckContentProducer(context, getSynchronizationManagerCallback(), mediaUriSyncing);
			
			//Handle Response			
			ContentSyncResponseHandler contentSyncResponseHandler = new ContentSyncResponseHandler(context, getSynchronizationManagerCallback(), contentSyncAckContentProducer, syncResults);
			// The handler's failure is not thrown here; it is read back through getSyncException
			// only after the ack has been sent.
			contentSyncResponseHandler.handleResponse(httpResponse);
			
			try
			{
				// Cancellation is checked once per URI, after its response is handled; on cancel
				// an ack-cancel is sent and the loop breaks, skipping the remaining URIs and the
				// error check, and progress is still set to 100 afterwards.
				checkForSyncCancellation();
			}
			catch (SyncCancelledException e)
			{
				logger.warn("File Sync Cancelled.", e);
				//Attempt to undo your work so far.
				ackContent(contentSyncAckContentProducer, automaticSync, true);
				
				break;
			}
			finally
			{
				// This runs after the catch block, so on cancellation the ack-cancel goes out
				// before this response is consumed; otherwise the response is consumed before the
				// ack.
				httpResponse.getEntity().consumeContent();
			}

			//Not cancelled, so ack what was done; a failure in the response then fails the sync
			ackContent(contentSyncAckContentProducer, automaticSync, false);
			// A handler error is thrown only after the ack, which stops any URIs not yet sent.
			if (contentSyncResponseHandler.getSyncException() != null)
			{
				throw contentSyncResponseHandler.getSyncException();
			}
		}
		
	    SynchronizationManagerCallback callback = getSynchronizationManagerCallback();
		callback.updateProgress(100,100);
		callback.updateStatusMessage("Media sync complete!");
		return syncResults;

	}
	
	/**
	 * sync passes its automaticSync flag on. The request always uses header "file"
	 * and a null sync direction.
	 */
	private void ackContent(ContentSyncAckContentProducer contentSyncAckContentProducer, boolean automaticSync, boolean syncCancelled) throws ClientProtocolException, IOException
	{
		// The action is "ack-cancel" when syncCancelled is true, otherwise "ack".
		HttpPost ackRequest = generatePostRequest(syncCancelled ? "ack-cancel" : "ack", "file", null, automaticSync);
		ackRequest.setEntity(new EntityTemplate(contentSyncAckContentProducer));		
		// Sent directly through the HTTP client, not through submitSyncRequest as the sync
		// requests are.
		HttpResponse httpResponse = getHttpClient().execute(ackRequest);
		// The ack body is read line by line only for debug logging; it is consumed on both paths.
		if (logger.isDebugEnabled())
		{
			//iterate response from ack if debug logging is enabled
			InputStream is = httpResponse.getEntity().getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			String inputLine = null;
			while((inputLine = br.readLine())!=null) 
			{
				logger.debug(inputLine);
			}
		}
		httpResponse.getEntity().consumeContent();		
	}
	
	private String httpFileHeaderFromUri(Uri mediaUri)
	{
		// Matches on exact string form, so only the three external content URIs get a header; for
		// example, an internal images URI returns null.
		if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString().equals(mediaUri.toString()))
		{
			return "file-image";
		}
		else if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString().equals(mediaUri.toString()))
		{
			return "file-audio";
		}
		else if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString().equals(mediaUri.toString()))
		{
			return "file-video";
		}
		else
		{
			return null;
		}
		
	}

	private Vector<ContentSyncContentProducerHelper> getContentSyncContentProducerHelpers() {
	    return contentSyncContentProducerHelpers;
    }

	private void setContentSyncContentProducerHelpers(
            Vector<ContentSyncContentProducerHelper> contentSyncContentProducerHelpers) {
	    this.contentSyncContentProducerHelpers = contentSyncContentProducerHelpers;
    }

}
