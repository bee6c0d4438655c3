/*
 * Supplies the progress texts shown at each stage of an operation.
 */
package com.renratro.android.base;

public interface BaseResourceBundle
{
	public String getStartingText();

	public String getConnectingText();

	public String getProcessingText();

	public String getCompletedText();

	public String getDatabaseUpdateText();
}
