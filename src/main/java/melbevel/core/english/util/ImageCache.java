/*
 * Caches bitmaps by URL through soft references, so the runtime may reclaim them. get returns null
 * both for unknown URLs and for reclaimed ones, and all public methods lock the instance.
 */
package melbevel.core.english.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ImageCache {
	private static final int DEFAULT_CACHE_REFRASH_SIZE = 100;
	private static final double CACHE_REFRASH_SIZE_COEFFICIENT = 1.4;
	
	private HashMap<String, SoftReference<Bitmap>> mCache;
	/**
	 * Size that triggers a sweep of cleared entries on put. It is reset after each sweep.
	 */
	private int mCacheRefrashSize = DEFAULT_CACHE_REFRASH_SIZE;
	
	public ImageCache() {
		mCache = new HashMap<String, SoftReference<Bitmap>>();
	}
	
	public synchronized void put(String url, Bitmap img) {
		mCache.put(url, new SoftReference<Bitmap>(img));
		refrashCache();
	}
	
	public synchronized Bitmap get(String url) {
		SoftReference<Bitmap> ref = mCache.get(url);
		return (ref == null) ? null : ref.get();
	}
	
	public synchronized void clear() {
		mCache.clear();
	}
	
	private void refrashCache() {
		if(mCache.size() < mCacheRefrashSize) {
			return;
		}
		
		final Set<String> keyset = mCache.keySet();
		final Iterator<String> i = keyset.iterator();
		
		int aliveCount = 0;
		while(i.hasNext()) {
			final String key = i.next();
			SoftReference<Bitmap> ref = mCache.get(key);
			if(ref.get() == null) {
				i.remove();
			} else {
				aliveCount++;
			}
		}
		
		// Example: a sweep over 100 entries with 60 still alive sets the threshold to 84. With
		// none alive it becomes 0, so the next put sweeps again.
		mCacheRefrashSize = (int) (aliveCount * CACHE_REFRASH_SIZE_COEFFICIENT);
	}
}
