package com.renratro.android.sync.models;

/**
 * Carries a status message and/or progress values
 * published while a sync is running. A value of -1
 * means the progress or total is not set.
 *
 */
public class SyncProgressUpdate
{
    private final String statusMessage;
    private final int progress;
    private final int total;

    /**
     * This is a message-only update. Both values are -1, so onProgressUpdate forwards no progress.
     */
    public SyncProgressUpdate(String statusMessage)
    {
        this(statusMessage, -1, -1);
    }

    /**
     * This is a progress-only update. The null message is skipped by onProgressUpdate.
     */
    public SyncProgressUpdate(int progress, int total)
    {
        this(null, progress, total);
    }

    public SyncProgressUpdate(String statusMessage, int progress, int total)
    {
        this.statusMessage = statusMessage;
        this.progress = progress;
        this.total = total;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public int getProgress()
    {
        return progress;
    }

    public int getTotal()
    {
        return total;
    }
}
