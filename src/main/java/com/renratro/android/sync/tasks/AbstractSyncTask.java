/*
 * Runs one sync as a fixed sequence of steps. doSync asks the subclass's scan for a
 * SynchronizationManager, runs that manager's sync in the given direction, and passes any results
 * to the subclass's storeSyncResults. A null manager ends the run early with false. Any of the
 * four checked sync failures is logged and also yields false rather than propagating.
 */
package com.renratro.android.sync.tasks;

import android.content.Context;

import com.renratro.android.sync.SyncDirection;
import com.renratro.android.sync.SyncResults;
import com.renratro.android.sync.SynchronizationManager;
import com.renratro.android.sync.SynchronizationManagerCallback;
import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.client.ClientProtocolException;

public abstract class AbstractSyncTask
{
	private final Logger logger = LoggerFactory.getLogger(AbstractSyncTask.class);
	
	/**
	 * Scan and sync.
	 * 
	 * @param fullSync
	 *            Slow sync or not
	 * 
	 * @param automaticSync
	 *            Automatic sync or not
	 * 
	 * @param syncDirection
	 *            Sync direction
	 * 
	 * @return <code>true</code> if sync results were produced and stored,
	 *         <code>false</code> otherwise
	 */
	public final boolean doSync(Context context, boolean fullSync, boolean automaticSync, SyncDirection syncDirection, SynchronizationManagerCallback sysMgrCB)
	{
		boolean successfulSync = false;
		// scan is the only source of a manager, so returning null here skips both sync and
		// storing.
		SynchronizationManager synchronizationManager = this.scan(context, fullSync, sysMgrCB);
		if(synchronizationManager!=null)
		{
			
			try 
			{
				SyncResults syncResults = synchronizationManager.sync(syncDirection, automaticSync);
				// A null result counts as unsuccessful and nothing is stored. successfulSync is
				// set only after storeSyncResults returns, so an unchecked exception from storing
				// propagates instead of reporting true.
				if(syncResults!=null)
				{
					this.storeSyncResults(context, syncResults, fullSync);
					successfulSync = true;
				}
				
			} 
			catch (SyncException syncException) 
			{
				logger.error("Unable to sync due to SyncException.", syncException);
			} 
			catch (SyncCancelledException syncCancelledException) 
			{
				logger.error("Unable to sync due to SyncCancelledException.", syncCancelledException);
				
			}
			catch (ClientProtocolException clientProtocolException) 
			{
				logger.error("Unable to sync due to ClientProtocolException.", clientProtocolException);
			}
			catch (IOException iOException) 
			{		
				logger.error("Unable to sync contacts due to IOException.", iOException);
			}	
		}
		
		return successfulSync;
	}
	
	
	/**
	 * Return null when there is nothing to sync. The same fullSync value is later passed to
	 * storeSyncResults.
	 */
	protected abstract SynchronizationManager scan(Context context, boolean fullSync, SynchronizationManagerCallback sysMgrCB);
	
	protected abstract void storeSyncResults(Context context, SyncResults syncResults, boolean fullSync);
	
}
