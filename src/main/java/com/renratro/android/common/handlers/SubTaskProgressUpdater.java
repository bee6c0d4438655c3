package com.renratro.android.common.handlers;

import com.renratro.android.base.ProgressUpdater;

/**
 * Progress updater for reporting on part of a larger job.
 */
public class SubTaskProgressUpdater implements ProgressUpdater
{
    private final ProgressUpdater f_progressUpdater;
    private final float f_percentOfTotalProgress;
    private final float f_percentOffset;

    public SubTaskProgressUpdater(ProgressUpdater progressUpdater, float percentOfTotalProgress, float percentOffset)
    {
        f_progressUpdater = progressUpdater;
        f_percentOfTotalProgress = percentOfTotalProgress;
        f_percentOffset = percentOffset;
    }

    /** {@inheritDoc} */
    @Override
    public void updateProgress(float percentComplete, String progressMessage)
    {
        f_progressUpdater.updateProgress(f_percentOfTotalProgress * percentComplete + f_percentOffset, progressMessage);
    }
}
