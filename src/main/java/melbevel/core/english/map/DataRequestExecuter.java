/*
 * Runs each submitted Runnable on a fresh worker thread, but only the newest one: after taking a
 * request the loop starts it only if nothing newer is already queued, and it first joins the
 * previous worker. setRunner feeds the queue and stopRunning ends the loop, after which the queue
 * is dropped and further submissions are ignored.
 */
package melbevel.core.english.map;

import java.util.concurrent.LinkedBlockingQueue;

public class DataRequestExecuter implements Runnable {
	/**
	 * Sentinel that stopRunning queues to wake the blocked take() so the loop can exit; it is
	 * matched by identity, never run.
	 */
	private static final Runnable mNullRunner = new Runnable() {
		@Override
		public void run() {}
	};
	
	private volatile LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
	private volatile boolean mIsRunning = true;
	private Thread mThread = null;
	
	@Override
	public void run() {
		Runnable runner;
		
		while (mIsRunning) {
			try {
				runner = mQueue.take();
				if (runner != mNullRunner) {
					// A non-empty queue means a newer request arrived, so this one is discarded;
					// e.g. three quick submissions start only the third.
					if (mQueue.isEmpty()) {
						// Joining keeps at most one worker alive, so requests never run
						// concurrently, but this loop waits until the previous worker finishes.
						if (mThread != null && mThread.isAlive()) {
							mThread.join();
						}
						mThread = new Thread(runner);
						mThread.start();
					}
				} else {
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mIsRunning = false;
		mQueue.clear();
		// Nulling the queue turns later setRunner and stopRunning calls into no-ops.
		mQueue = null;
	}
	
	public void setRunner(Runnable runner) {
		LinkedBlockingQueue<Runnable> queue = mQueue;
		if (queue != null) queue.add(runner);
	}
	
	public void stopRunning() {
		if (mIsRunning) {
			mIsRunning = false;
			LinkedBlockingQueue<Runnable> queue = mQueue;
			if (queue != null) {
				queue.clear();
				queue.add(mNullRunner);
			}
		}
	}
}
