package com.renratro.android.sync;

public abstract class SynchronizationManagerCallback {

	/**
	 * Defaults to false. Setting it stops nothing by itself; sync code must poll isSyncCancelled.
	 */
	private boolean syncCancelled;

	public boolean isSyncCancelled() {
		return syncCancelled;
	}

	public void setSyncCancelled(boolean syncCancelled) {
		this.syncCancelled = syncCancelled;
	}

	public abstract void onComplete();

	public abstract void updateProgress(final int time, final int totalTime);

	public abstract void updateStatusMessage(final String message);
}
