/*
 * Receives progress as a number together with a text message.
 */
package com.renratro.android.base;

public interface ProgressUpdater
{
	/**
	 * Update progress
	 */
	public void updateProgress( final float currentProgress,
			final String message );
}
