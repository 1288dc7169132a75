/*
 * Runs queued Loader tasks on four worker threads that block on one shared queue. add skips a task
 * that is already waiting, and clear cancels whatever is still queued.
 */
package melbevel.core.english.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class Downloader {
	private static final int DOWNLOADER_THREAD_COUNT = 4;
	private static final String DOWNLOADER_THREAD_NAME = "Downloader";
	
	public interface Loader {
		void load();
		void cancel();
	}
	
	private LinkedBlockingQueue<Loader> mQueue;
	
	public Downloader() {
		mQueue = new LinkedBlockingQueue<Downloader.Loader>();

		for(int i = 0 ; i < DOWNLOADER_THREAD_COUNT; i++) {
			Thread thread = new Thread(new LoadThread());
			thread.setName(DOWNLOADER_THREAD_NAME);
			thread.start();
		}
	}
	
	public void add(Loader loadTask) {
		// contains compares with equals, so a task equal to one still waiting is dropped. A task a
		// worker has already taken can be added again.
		if(mQueue.contains(loadTask) == false) {
			mQueue.add(loadTask);
		}
	}
	
	public void clear() {
		final List<Loader> loadTasks = new ArrayList<Loader>();
		mQueue.drainTo(loadTasks);
		
		for (Loader loadTask : loadTasks) {
			// Drained tasks run on the thread that called clear, not on a worker.
			loadTask.cancel();
			loadTask.load();// Cancel の前提条件としてcancelされたタスクはload内で適当なデータを処理しないとならない
		}
	}
	
	private class LoadThread implements Runnable{
		@Override
		public void run() {
			try {
				while(true) {
					// take blocks while the queue is empty. The loop ends only when the thread is
					// interrupted.
					final Loader loadTask = mQueue.take();
					loadTask.load();
				}
			} catch (InterruptedException e) {
				// Thread Stop
			}
		}
	};
	
}
