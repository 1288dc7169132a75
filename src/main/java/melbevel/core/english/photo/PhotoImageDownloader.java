/*
 * Downloads photo bytes on a four-thread pool and shares one Future per size-specific URL, so that
 * repeated requests for the same image reuse a single download. getImageFuture and prefetchImage
 * run the same look-up-or-submit path under a lock on the URL map. The map holds futures only
 * softly, while a queue keeps strong references to the eleven most recently used ones so they
 * cannot be reclaimed. A failed download removes its own map entry, so the next request submits a
 * fresh one.
 */
package melbevel.core.english.photo;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import melbevel.core.english.util.CloseableHttpClient;
import melbevel.core.english.util.KankoCgi;

/**
 * 写真画像ダウンローダー
 *
 * 同一URLに対するHTTP GETリクエストを防ぐためメモリ上に画像をキャッシュする。
 */
public class PhotoImageDownloader {

    private static final int NUM_THREAD = 4;

    public static final String SIZE_SMALL = "small";
    public static final String SIZE_MEDIUM = "medium";
    public static final String SIZE_LARGE = "large";

    private static PhotoImageDownloader instance;

    /**
     * Strong references in order of use, oldest at the head; while a future is here, its soft map
     * entry cannot be cleared.
     */
    private ConcurrentLinkedQueue<Future<byte[]>> mLruCache;
    /**
     * Keyed by the URL returned from getPhotoUrl, not by the base URL.
     */
    private ConcurrentHashMap<String, SoftReference<Future<byte[]>>> mImageCache;
    private ExecutorService mExecutor;

    private int mLruCacheCount = 11;    // キャッシュサイズ(枚数)

    /**
     * インスタンスを返す。
     * @return インスタンス
     */
    public static synchronized PhotoImageDownloader getInstance() {
        if (instance == null) {
            instance = new PhotoImageDownloader();
        }
        return instance;
    }

    /**
     * コンストラクタ
     */
    private PhotoImageDownloader() {
        mLruCache = new ConcurrentLinkedQueue<Future<byte[]>>();
        mImageCache = new ConcurrentHashMap<String, SoftReference<Future<byte[]>>>();
        mExecutor = Executors.newFixedThreadPool(NUM_THREAD);
    }

    /**
     * 指定したURLの画像をバックグラウンドで事前にキャッシュします。
     * @param url
     * @param size
     */
    public void prefetchImage(String url, String size) {
        String requestUrl = getPhotoUrl(url, size);
        synchronized (mImageCache) {
            Future<byte[]> task = null;
            // A cleared reference or a cancelled task counts as missing and is replaced by a new
            // download below.
            SoftReference<Future<byte[]>> ref = mImageCache.get(requestUrl);
            if (ref != null) {
                task = ref.get();
                if (task != null && !task.isCancelled()) {
                    // データあり、lruの追い出し対象から外す。
                    updateLruCache(task);
                    return;
                }
            }
            // キャッシュされてなければ、ダウンロードする
            task = createDownloadFuture(requestUrl);
            mImageCache.put(requestUrl, new SoftReference<Future<byte[]>>(task));
            updateLruCache(task);

            return;
        }
    }

    /**
     * ダウンロード済みの画像、またはダウンロード中の画像のFutureをかえします。<br/>
     * 画像のダウンロードは非同期で行われます。<br/>
     * ダウンロード中に画像データを取得する場合はFuture.get()を使用してください。
     * @param url
     * @param size
     * @return 画像データのFuture
     */
    public Future<byte[]> getImageFuture(String url, String size) {
        String requestUrl = getPhotoUrl(url, size);
        synchronized (mImageCache) {
            Future<byte[]> task = null;
            SoftReference<Future<byte[]>> ref = mImageCache.get(requestUrl);
            if (ref != null) {
                // キャッシュが存在するなら、最近使ったフラグを更新して終了
                task = ref.get();
                if (task != null && !task.isCancelled()) {
                    updateLruCache(task);
                    return task;
                }
            }
            // キャッシュされてなければ、ダウンロードする
            task = createDownloadFuture(requestUrl);
            mImageCache.put(requestUrl, new SoftReference<Future<byte[]>>(task));
            updateLruCache(task);
            return task;
        }
    }

    /**
     * 事前にダウンロード済みの画像をキャンセルします。
     * @param url
     * @param size
     */
    public void cancelPrefechImage(String url, String size) {
        String requestUrl = getPhotoUrl(url, size);
        // Reads without the map lock; cancel(false) lets a download that is already running
        // finish, but the entry then counts as missing, so the next request downloads again.
        SoftReference<Future<byte[]>> ref = mImageCache.get(requestUrl);
        Future<byte[]> task = (ref != null) ? ref.get() : null;
        if (task != null) {
            task.cancel(false);
        }
    }

    /**
     * 画像のキャッシュを削除します。
     * @param url
     */
    public void removeCache(String url) {
        synchronized (mImageCache) {
            // Keys are the size-specific URLs, so the argument must be in that form to match; the
            // future is also dropped from the queue so that it no longer pins the entry.
            if (mImageCache.containsKey(url)) {
                SoftReference<Future<byte[]>> ref = mImageCache.get(url);
                if (ref != null) {
                    Future<byte[]> task = ref.get();
                    if (task != null) {
                        if (mLruCache.contains(task)) {
                            mLruCache.remove(task);
                        }
                    }
                }
                mImageCache.remove(url);
            }
        }
    }

    /**
     * ダウンロードを実行するFutureを生成します。
     * @param url
     * @return ダウンロードのFuture
     */
    private Future<byte[]> createDownloadFuture(String url) {
        Callable<byte[]> downloader = new DownloadCallable(url);
        return mExecutor.submit(downloader);
    }

    private void updateLruCache(Future<byte[]> task) {
        synchronized (mLruCache) {
            // Removing and then adding moves an existing task to the tail; e.g. with eleven
            // queued, adding a twelfth polls the oldest, which is not cancelled but only loses its
            // strong reference.
            if (mLruCache.contains(task)) {
                mLruCache.remove(task);
            }
            mLruCache.add(task);
            while (mLruCache.size() > mLruCacheCount) {
                mLruCache.poll();   // キャッシュサイズを超えた過去のキャッシュを削除。
            }
        }
    }

    /**
     * サイズごとのAPIコールを取得
     * @param url
     * @param size
     * @return サイズに応じたURL
     */
    private static String getPhotoUrl(String url, String size) {
        // Small and large map to their own URL forms, and any other value, medium included, maps
        // to the medium form; size must not be null.
        return size.equals(SIZE_SMALL) ? KankoCgi.toSSizeUrl(url) :
            size.equals(SIZE_LARGE) ? KankoCgi.toLSizeUrl(url) :
                KankoCgi.toMSizeUrl(url);
    }

    /**
     * 非同期画像ダウンロードコール
     *
     */
    private class DownloadCallable implements Callable<byte[]> {

        private String mUrl;

        @SuppressWarnings("unused")
        private DownloadCallable(String url) {
            this.mUrl = url;
        }

        @Override
        public byte[] call() throws Exception {
            try {
                CloseableHttpClient client = new CloseableHttpClient();
                HttpGet request = new HttpGet(mUrl);
                HttpResponse response = client.execute(request);

                // Any status other than 200 fails the task with that status code and reason
                // phrase.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                            response.getStatusLine().getReasonPhrase());
                }

                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IOException("HTTP Response body is null.");
                }

                byte[] body = EntityUtils.toByteArray(entity);
                return body;
            } catch (Exception e) {
                // Exceptionを検出した場合には、キャッシュインデックスから外す。
                removeCache(mUrl);
                throw e;
            }
        }
    }
}
