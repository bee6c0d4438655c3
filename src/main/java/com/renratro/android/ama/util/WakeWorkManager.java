/*
 * Runs queued Runnables one at a time on a background thread while holding a partial wake lock, so
 * the device stays awake until the queue drains. Each accepted item adds one acquire, and the
 * worker releases once after running it, which keeps the acquire and release counts matched. stop
 * refuses further items and queues onStop, after which the worker exits. Nothing runs until start
 * is called.
 */
package com.renratro.android.ama.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class WakeWorkManager {
	private static final String TAG = WakeWorkManager.class.getSimpleName();
	
	private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();	
	private final PowerManager.WakeLock lock;
	private final AtomicBoolean isStopping = new AtomicBoolean(false);	
	private final Runnable onStop;
	
	public WakeWorkManager(Context context, String tag, Runnable onStop) {
		PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		// With reference counting the lock stays held while any acquire still lacks its release,
		// e.g. three queued items need three releases.
		lock.setReferenceCounted(true);
		this.onStop = onStop;
	}
	
	public boolean contains(Object obj) {
		Log.d(TAG, "workQueue current size: " + workQueue.size());
		Log.d(TAG, obj.toString() + "doens't exist? " + workQueue.contains(obj));
		return workQueue.contains(obj);
	}
	
	public void enqueue(Runnable r) {
		synchronized(this) {
			// After stop, items are dropped without an acquire, so they never run.
			if(!isStopping.get()) {
				workQueue.add(r);
				lock.acquire();
			}
		}
		Log.d(TAG, "Enqueued "+r.toString());
	}
	
	public boolean isEmpty() {
		return workQueue.isEmpty();
	}
	
	public void stop() {
		synchronized(this) {			
			isStopping.set(true);
			workQueue.add(onStop);
			lock.acquire();
		}
	}
	
	public void start() {
		new Thread(new Runnable() {
			public void run() {
				process();
			}
		}).start();
	}
	
	private void process() {
		try {
			while(true) {
				Runnable r = workQueue.take();
				try {
					r.run();
				} catch(RuntimeException e) {
					// A failed item must not end the thread, so the lock is still released and later items run
					Log.e(TAG, "Failed to run "+r.toString(), e);
				}
				// onStop is released like any other item, which balances the acquire made in stop
				// before the loop ends.
				if(r == onStop) {
					synchronized(this) {
						lock.release();
					}
					break;
				} else {
					synchronized(this) {
						lock.release();
					}
				}
			}
		} catch(InterruptedException e) {
			synchronized (this) {
				lock.setReferenceCounted(false);
			}
		}
	}
	
}
