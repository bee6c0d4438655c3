package com.renratro.android.sync;

public enum SyncDirection
{
	
	/**
	 * The text is what toString returns and is sent as the sync-direction header value.
	 */
	Backup("backup"), Restore("restore");
	
	private final String text;
	
	private SyncDirection(String text) {
		this.text = text;
	}
	
	@Override
	public String toString() {
		return text;
	}
}
