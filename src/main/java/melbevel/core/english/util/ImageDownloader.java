/*
 * Downloads one image over HTTP and decodes it into a Bitmap as a Downloader task, reporting the
 * result to one listener. load checks the cancel flag, validates the URL and fetches the body. It
 * then decodes the body while holding a semaphore shared by all instances, and maps each failure
 * to an Error value passed to onFailed. A cancel before decoding yields onSuccess with a null
 * bitmap and cancel true, while one seen after decoding recycles the bitmap.
 */
package melbevel.core.english.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ImageDownloader implements Downloader.Loader {
	/**
	 * 画像読み込みエラー種別.
	 */
	public enum Error {
		NO_ERROR,
	    NO_IMAGE,
	    FAILED_DOWNLOAD,
	    FAILED_DECODE,
	    BAD_URL,	//URLが不正
	    OTHER;
	}
    
	public interface LoadListener {
		void onSuccess(Bitmap bitmap, boolean cancel);
		void onFailed(boolean cancel, Error error);
	}
   
	/**
	 * One permit, so only one instance decodes at a time.
	 */
	private static Semaphore decoderSemaphore = new Semaphore(1);

	private String mUri;
	private LoadListener mLoadListener;
	
	/**
	 * volatile so a cancel made from another thread is seen by load.
	 */
	private volatile boolean canceled = false;
	
	public ImageDownloader(String uri, LoadListener loadListener) {
		mUri = uri;
		mLoadListener = loadListener;
	}
	
	@Override
	public void load() {
		//キャンセルされていたら処理しない
		if(canceled) {
			mLoadListener.onSuccess(null, true);
			return;
		}
		
		// Created for each load and closed in the finally below, even on the bad-URL path.
		final CloseableHttpClient http = new CloseableHttpClient();
		byte[] saveData = null;
		
		try {
			if(isBadUri(mUri)) {
				throw new BadUrlException();//URLが不正
			}
			
			final HttpGet getHttp = new HttpGet(mUri);
			
			saveData = http.execute(getHttp, new ResponseHandler<byte[]>() {
				@Override
				public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					byte[] saveData = null;
					final int statusCode = response.getStatusLine().getStatusCode();
					// Response判定(HttpStatusが404の場合は画像なし)
					if(statusCode == 404) {
						// This is a runtime exception, so it passes out of execute unwrapped and
						// maps to NO_IMAGE below.
						throw new ImageNotFoundException();
					}
					if(statusCode < 200 || statusCode >= 300) {
						// ClientProtocolException is an IOException, so every other non-2xx status
						// ends as FAILED_DOWNLOAD.
						throw new ClientProtocolException("HTTP status " + statusCode);
					}
					
					final HttpEntity entity = response.getEntity();
					
					if(entity != null) {
						saveData = EntityUtils.toByteArray(entity);
					}
					
					return saveData;
				}
			});
		} catch(BadUrlException e) {
			loadFailed(Error.BAD_URL);
			return;
		} catch(ImageNotFoundException e) {//画像なし
			loadFailed(Error.NO_IMAGE);
			return;
		} catch(IOException e) {//HTTP通信失敗(画像データ取得不能)
			loadFailed(Error.FAILED_DOWNLOAD);
			return;
		} finally {
			http.close();
		}
		
		// Reached when the response had no entity.
		if (saveData == null) {
			loadFailed(Error.FAILED_DOWNLOAD);
			return;
		}
		
		if(canceled) {
			mLoadListener.onSuccess(null, true);
			return;
		}
		
		// Records whether a permit is held, so finally releases only what was acquired. An
		// interrupt during acquire leaves it false.
		boolean acquired = false;
		try {
			decoderSemaphore.acquire();
			acquired = true;
			Bitmap bitmap = BitmapFactory.decodeByteArray(saveData, 0, saveData.length);
			
			if(bitmap == null) {
				loadFailed(Error.FAILED_DECODE);
				// The finally block still releases the permit on this return.
				return;
			}
			
			synchronized(this) {
				if(canceled) {//キャンセルされたらBitmapリサイクル
					bitmap.recycle();
					bitmap = null;
				}
				
				//キャンセルされていても、UIスレッドに投げやるのはオーナー
				mLoadListener.onSuccess(bitmap, canceled);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			loadFailed(Error.FAILED_DECODE);
		} finally {
			if(acquired) {
				decoderSemaphore.release();
			}
		}
	}
	
	@Override
	public void cancel() {
		canceled = true;
	}
	
	/**
	 * Requires a scheme, a host and a non-empty path. A URI that ends at the host name fails
	 * because its path is empty.
	 */
	private boolean isBadUri(String uri) {
		if(uri == null || uri.length() == 0) {
			return true;
		}
		
		try {
			final URI checkUri = new URI(uri);
			if(checkUri.getScheme() == null ||
					checkUri.getHost() == null ||
					checkUri.getPath() == null ||
					checkUri.getPath().length() == 0) {
				return true;
			}
		} catch(URISyntaxException e) {
			return true;
		}
		
		return false;
	}
	
	private void loadFailed(Error error) {
		mLoadListener.onFailed(canceled, error);
	}
	
	private static class ImageNotFoundException extends RuntimeException {}
	private static class BadUrlException extends RuntimeException {}
}
