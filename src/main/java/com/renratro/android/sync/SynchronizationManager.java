package com.renratro.android.sync;

import android.content.Context;
import android.os.RemoteException;

import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.base.BaseModule;
import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.sync.exceptions.SyncCancelledException;
import com.renratro.android.sync.exceptions.SyncException;

import java.io.IOException;
import java.util.Hashtable;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * Base for sync modules. It builds the POST to the sync server, sends it, and passes progress to a
 * remote callback.
 */
public abstract class SynchronizationManager extends BaseModule {

	private final Logger logger = LoggerFactory.getLogger(SynchronizationManager.class);
	
	private HttpClient httpClient;

	private final Context context;

	private final SynchronizationManagerCallback synchronizationManagerCallback;

	private final AppPrefs applicationPreferences;

	protected SynchronizationManager(final Context context, final SynchronizationManagerCallback synchronizationManagerCallback,
									 final JabberServiceDao jabberServiceDao, final BaseResourceBundle baseResourceBundle) {
		super(jabberServiceDao, baseResourceBundle);
		this.context = context;
		this.synchronizationManagerCallback = synchronizationManagerCallback;
		applicationPreferences = new AppPrefs(context);
	}
	
	public abstract SyncResults sync(SyncDirection direction, boolean doLightSync)
			throws SyncException, SyncCancelledException, ClientProtocolException, IOException;

	public abstract void scan(Hashtable<String, ?> extras) throws SyncException;

	protected HttpPost generatePostRequest(final String service, final String method, final SyncDirection direction, boolean doLightSync) {
		
		final JabberServiceDao jabberServiceDao = getJabberServiceDao();
		String syncServerUrl = null;
		// The persistent-content preference picks which server URL the request goes to.
		if (getApplicationPreferences().getUsePersistentContent()) {
			syncServerUrl = jabberServiceDao.getPersistentServerUrl();
		} else {
			syncServerUrl = jabberServiceDao.getServerUrl();
		}
		
		logger.debug("Connecting to server url: " + syncServerUrl);
		final HttpPost httpPost = new HttpPost(syncServerUrl);
		httpPost.setParams(BaseModule.getTimeoutParams());
		super.writeHeaders(httpPost, service, method, doLightSync);

		// A null direction sends no sync-direction header at all.
		if (direction != null) {
			httpPost.addHeader("sync-direction", direction.toString());
		}
		
		return httpPost;
	}
	
	protected void checkForSyncCancellation() throws SyncCancelledException {

		// Thread.interrupted() clears the flag, so one interrupt is reported once. Later checks
		// pass unless the thread is interrupted again.
		if (Thread.interrupted()) {
			throw new SyncCancelledException("Sync cancelled while generating HTTP Post Request for " + this.getClass().getName() + ".");
		}
	}

	protected HttpResponse submitSyncRequest(HttpPost httpPost) throws ClientProtocolException, IOException {
		
		final HttpClient httpClient = getHttpClient();
		final HttpResponse httpResponse = httpClient.execute(httpPost);
		// Any status other than 200 is a failure, including other 2xx codes.
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// The body is released first, so the connection goes back to the pool.
			if (httpResponse.getEntity() != null) {
				httpResponse.getEntity().consumeContent();
			}
			throw new ClientProtocolException("Invalid status code receieved from server: " + httpResponse.getStatusLine().getStatusCode());
		}
		
		return httpResponse;
	}

	protected void updateProgress(ISyncCallback syncCallback, int progressPercentage) {
		
		// A null callback is ignored. Remote failures are only logged, so progress reporting never
		// aborts a sync.
		if (syncCallback != null) {
			try {
				syncCallback.onProgressUpdate(progressPercentage);
			} catch (RemoteException rex) {
				logger.warn("Problem updating progress percentage.", rex);
			}
		}
	}

	protected void updateProgressMessage(ISyncCallback syncCallback, int progressPercentage, String progressMessage) {
		
		if (syncCallback != null) {
			
			try {
				syncCallback.onProgressUpdateWithText(progressPercentage, progressMessage);
			} catch (RemoteException rex) {
				logger.warn("Problem updating progress message.", rex);
			}
		}
	}

	
	public final Context getContext() {
		return context;
	}
	
	public final AppPrefs getApplicationPreferences() {
		return applicationPreferences;
	}

	/**
	 * Created lazily on first use and reused after that. The check is not synchronized.
	 */
	public HttpClient getHttpClient() {
		if (httpClient == null) {
			this.httpClient = createHttpClient(false);
		}
		return httpClient;
	}

	public SynchronizationManagerCallback getSynchronizationManagerCallback() {
		return synchronizationManagerCallback;
	}
}
