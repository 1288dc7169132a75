/*
 * Runs one shared queue of tile downloads served by worker threads whose number follows the
 * network type: 3 on Wi-Fi, 9 otherwise. getInstance makes the instance on first use and rechecks
 * the network on every call, starting or stopping workers to match. Work arrives by add, each
 * worker polls the queue and downloads with its own HTTP client, and clear cancels and drops
 * everything still queued.
 */
package melbevel.core.english.map.zdcmap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import melbevel.core.english.util.CloseableHttpClient;

final class ZdcMapDownloader {

	private static Downloader[] sDownloaderThreads;

	/**
	 * Size of the worker slot array, equal to the largest thread count used.
	 */
	private static final int DOWNLOADER_THREAD_COUNT = 9;

	private static final int DOWNLOADER_THREAD_COUNT_WIFI = 3;

	private static final int DOWNLOADER_THREAD_COUNT_3G = 9;

	private static final int NETWORK_CHECK_INTERVAL = 10000;

	/**
	 * Zero at first, so the first check always starts workers.
	 */
	private int mCurrentThreadCount;

	private class Downloader implements Runnable {
		private static final long TIMEOUT = 3000;

		/**
		 * Cleared by adjustThreadCount to retire the worker, which notices after any download in
		 * progress and within one poll timeout.
		 */
		volatile boolean running = true;

		private CloseableHttpClient mHttp;
		
		@Override
		public void run() {
			while (running) {
				try {
					// Waits at most 3 seconds, so a retired worker rechecks running even when the
					// queue stays empty.
					final Downloadable ds = mQueue.poll(TIMEOUT,
							TimeUnit.MILLISECONDS);
					if (ds == null) {
												
						// kill http client only when we have nothing more to download
						if (mHttp != null) {
							mHttp.close();
							mHttp = null;
							Log.i("Downloader", "AndroidHttpClient closed.");
							System.gc(); // encourage the VM to do a gc
						}
						
						continue;
					}

					// Client made lazily for the next item after an idle close or an IOException.
					if (mHttp == null) {
						
						mHttp = new CloseableHttpClient();
						
					}
					
					ds.download(mHttp);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					// Discards the client after a failed download, so the next item starts with a
					// new one.
					if (mHttp != null) {
						mHttp.close();
						mHttp = null;
						Log.e("ZdcMapDownloader", "mHttp closed on IOException!");
					}
					e.printStackTrace();
				} // catch

			} // while

			
			// Closes the client when the worker retires.
			if (mHttp != null) {
				mHttp.close();
				mHttp = null;
				Log.i("Downloader", "AndroidHttpClient closed.");
				System.gc(); // encourage the VM to do a gc
			}
		}
	}

	public interface Downloadable {
		void download(CloseableHttpClient http) throws IOException;

		void cancel();
	}

	private LinkedBlockingQueue<Downloadable> mQueue = new LinkedBlockingQueue<Downloadable>();

	private static long sPreviousCheckTimestamp = 0;
	private static boolean sResultCache = false;

	private Context mContext;

	private static final String MAP_DOWNLOADER_THREAD_NAME = "Map Downloader";

	private static ZdcMapDownloader sInstance;

	/**
	 * Synchronized so only one instance and one worker pool are made; the network recheck on each
	 * call lets the thread count follow network changes.
	 */
	public synchronized static ZdcMapDownloader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ZdcMapDownloader(context);
		}
		sInstance.checkAndGenerateDownloader();
		return sInstance;
	}

	public synchronized static ZdcMapDownloader getInstance() {
		sInstance.checkAndGenerateDownloader();
		return sInstance;
	}

	private ZdcMapDownloader(Context context) {
		// Instantiate and run threads
		mContext = context;
		sDownloaderThreads = new Downloader[DOWNLOADER_THREAD_COUNT];
		checkAndGenerateDownloader();
	}

	private void checkAndGenerateDownloader() {
		int threadCount = 0;
		if (isWifiConnected(mContext)) {
			// WIFI case
			threadCount = DOWNLOADER_THREAD_COUNT_WIFI;
		} else {
			// 3G case
			threadCount = DOWNLOADER_THREAD_COUNT_3G;
		}

		if (threadCount != mCurrentThreadCount) {
			adjustThreadCount(threadCount);
			mCurrentThreadCount = threadCount;
		}
	}

	/**
	 * Slots below threadCount keep their worker or start a new one, and slots at or above it are
	 * told to stop and emptied; going from 9 to 3 stops slots 3 to 8.
	 */
	private void adjustThreadCount(int threadCount) {
		int count = 0;
		
		for (int i = 0; i < DOWNLOADER_THREAD_COUNT; i++) {
			if (count < threadCount) {
				// try keep a thread
				if (sDownloaderThreads[i] == null) {
					sDownloaderThreads[i] = new Downloader();
					Thread thread = new Thread(sDownloaderThreads[i]);
					thread.setName(MAP_DOWNLOADER_THREAD_NAME);
					thread.start();

				} else {
					// leave running.
				}

			} else {
				// no more than `threadCount` threads are needed.

				if (sDownloaderThreads[i] != null) {
					sDownloaderThreads[i].running = false;
					sDownloaderThreads[i] = null;
				}

			}
			count++;
		}
	}

	/**
	 * Queries the system at most once per 10 seconds and returns the cached answer in between;
	 * true only when the active network is Wi-Fi and connected.
	 */
	public static boolean isWifiConnected(Context context) {
		long now = System.currentTimeMillis();
		boolean resultVar = false;
		if (now - sPreviousCheckTimestamp > NETWORK_CHECK_INTERVAL) {
			sPreviousCheckTimestamp = now;
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			sResultCache = false;
			if (activeNetInfo != null) {
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					if (!activeNetInfo.isConnected()) {
						Log.e("Network", "Wifi not connected!");
					} else {
						Log.e("Network", "Wifi connected!");
						resultVar = true;
						sResultCache = resultVar;
					}
				}
			}
		} else {
			resultVar = sResultCache;
		}
		return resultVar;
	}

	public void add(Downloadable downloadable) {
		mQueue.add(downloadable);
	}

	/**
	 * Items a worker has already taken off the queue are no longer in it, so they are not
	 * cancelled here.
	 */
	public void clear() {
		for(Downloadable downloadable : mQueue) {
			downloadable.cancel();
		}
		mQueue.clear();
	}
}
