package com.renratro.android.sync;

import android.os.RemoteException;

/**
 * Estimates minutes left from measured throughput, recalculated each time a 300 KB chunk (307200
 * bytes) has been written.
 */
public class TimeRemainingHelper {
	
	private long mTotalBytesLeftToTransfer;
	
	private long mCurrentStartTime;
	private long mCurrentByteChunkSize;
	private final int TIME_UPDATE_BYTE_SIZE_LIMIT = 1024 * 300;
	private float mPreviousTimeCalculation;
	private final ISyncCallback mCallback;
	
	public TimeRemainingHelper(ISyncCallback syncCallback, long totalBytesLeftToTransfer) {
		this.mCallback = syncCallback;
		this.mTotalBytesLeftToTransfer = totalBytesLeftToTransfer;
		
		mCurrentStartTime = System.currentTimeMillis();
		mCurrentByteChunkSize = 0;
		mPreviousTimeCalculation = 0l;
	}
	
	public void calculateTimeRemaining(int bytesWrittenToStream) throws RemoteException {
		
		mCurrentByteChunkSize += bytesWrittenToStream;
		// The remaining total can go negative if more bytes arrive than were announced.
		mTotalBytesLeftToTransfer -= bytesWrittenToStream;
		
		if (mCurrentByteChunkSize >= TIME_UPDATE_BYTE_SIZE_LIMIT) {
			
			long currentTime = System.currentTimeMillis();
			long timeDiff = currentTime - mCurrentStartTime;
			
			// Long arithmetic before the float, over the bytes this chunk really counted. E.g.
			// 3,072,000 bytes left and 2000 ms for a 307200-byte chunk gives 20000 ms.
			float calculatedTimeRemaining = (mTotalBytesLeftToTransfer * timeDiff) / mCurrentByteChunkSize;
			
			// Add previous calculation to this one to get an average calculation and update
			if (mPreviousTimeCalculation > 0.0)
				calculatedTimeRemaining = (calculatedTimeRemaining + mPreviousTimeCalculation)/2;
			// The averaged value is stored, so every older estimate keeps a halving share in later
			// ones.
			mPreviousTimeCalculation = calculatedTimeRemaining;
			
			// Reset timer and byte calculation
			mCurrentStartTime = System.currentTimeMillis();
			mCurrentByteChunkSize = 0;
			
			// Truncates toward zero, e.g. 20000 ms gives 0 minutes.
			int minutesRemaining = (int)(calculatedTimeRemaining/60000f);
			// Called only after a full chunk, and the callback must not be null here.
			mCallback.onProgressUpdateTime(minutesRemaining);
		}
	}
}
