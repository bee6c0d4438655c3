/*
 * Chooses which media collections to sync from a bitmask preference, scans them with
 * FileSynchronizationManager, and afterwards writes per-type counts back to preferences. scan
 * returns the scanned manager, or null when scanning throws. storeSyncResults saves counts only
 * for the types enabled at that moment and then broadcasts a media-scanner request.
 */
package com.renratro.android.filesync.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.renratro.android.app.constants.AppConstants;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.filesync.FileSynchronizationManager;
import com.renratro.android.sync.SyncResults;
import com.renratro.android.sync.SynchronizationManager;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncException;
import com.renratro.android.sync.tasks.AbstractSyncTask;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class FileSyncTask extends AbstractSyncTask
{
	/**
	 * Broadcast with the scan-file action once results have been stored.
	 */
	private static final String   FILE_SDCARD     = "file://sdcard";
	private final Logger          logger          = LoggerFactory.getLogger(FileSyncTask.class);

	public FileSyncTask()
	{

	}

	@Override
	protected SynchronizationManager scan(Context context, boolean fullSync, SynchronizationManagerCallback synchronizationManagerCallback)
	{

		// The DAO is fetched from the application's module registry by its class.
		JabberServiceDao jabberServiceDao = (JabberServiceDao) ApplicationManager.getInstance().retrieveModule(JabberServiceDao.class);
		AppPrefs appPref = new AppPrefs(context);
		
		// Each test needs every bit of its constant; with the AUDIOS and VIDEOS bits set, the list
		// holds the audio then the video URI, and sync sends them in that order; with no bits set
		// the list is empty and sync sends nothing.
		int syncContentPrefs = appPref.getSyncContent();
		ArrayList<Uri> mediaUriFileScanList = new ArrayList<Uri>();
		if ((syncContentPrefs & AppConstants.AUDIOS) == AppConstants.AUDIOS) {
			mediaUriFileScanList.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		}
		if ((syncContentPrefs & AppConstants.IMAGES) == AppConstants.IMAGES) {
			mediaUriFileScanList.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		if ((syncContentPrefs & AppConstants.VIDEOS) == AppConstants.VIDEOS) {
			mediaUriFileScanList.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		}
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put(FileSynchronizationManager.OPTION_KEY_FILE_MEDIA_URI_LIST, mediaUriFileScanList);
		
		// Created with a null resource bundle.
		FileSynchronizationManager fileSynchronizationManager = new FileSynchronizationManager(context, synchronizationManagerCallback, jabberServiceDao, null);
		try
		{
			fileSynchronizationManager.scan(params);
		}
		catch (SyncException syncException)
		{
			logger.error("Unable to scan files.", syncException);
			// Returning null signals the failure to the caller; the exception itself is only
			// logged.
			fileSynchronizationManager = null;
		}
		
		return fileSynchronizationManager;
	
	}
	
	@Override
	protected void storeSyncResults(Context context, SyncResults syncResults, boolean fullSync)
	{
		AppPrefs appPref = new AppPrefs(context);
		// The mask is read again here, so if it changed since scan, the counts stored follow the
		// new selection.
		int syncContent = appPref.getSyncContent();
		if ((syncContent & AppConstants.AUDIOS) == AppConstants.AUDIOS)
		{
			appPref.setNumAudiosSaved(syncResults.mNumTotalAudios);
			appPref.setNumAudiosCreatedInMobile(syncResults.mAudioAddClient);
			appPref.setNumAudiosDeletedInMobile(syncResults.mAudioDeleteClient);
			appPref.setNumAudiosCreatedInServer(syncResults.mAudioAddServer);
			appPref.setNumAudiosDeletedInServer(syncResults.mAudioDeleteServer);
		}
		if ((syncContent & AppConstants.IMAGES) == AppConstants.IMAGES)
		{
			appPref.setNumImagesSaved(syncResults.mNumTotalImages);
			appPref.setNumImagesCreatedInMobile(syncResults.mImageAddClient);
			appPref.setNumImagesDeletedInMobile(syncResults.mImageDeleteClient);
			appPref.setNumImagesCreatedInServer(syncResults.mImageAddServer);
			appPref.setNumImagesDeletedInServer(syncResults.mImageDeleteServer);
		}
		if ((syncContent & AppConstants.VIDEOS) == AppConstants.VIDEOS)
		{
			appPref.setNumVideosSaved(syncResults.mNumTotalVideos);
			appPref.setNumVideoCreatedInMobile(syncResults.mVideoAddClient);
			appPref.setNumVideoDeletedInMobile(syncResults.mVideoDeleteClient);
			appPref.setNumVideoCreatedInServer(syncResults.mVideoAddServer);
			appPref.setNumVideoDeletedInServer(syncResults.mVideoDeleteServer);
		}

		// Ask the media scanner to rescan the SD card
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(FILE_SDCARD)));

	}

}
