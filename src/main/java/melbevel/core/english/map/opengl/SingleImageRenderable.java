/*
 * Renderable whose picture comes from a URL. The constructor starts a background download that
 * decodes the HTTP body into mImage, and rebuildRenderResource turns a loaded image into a
 * GLSprite. mIsDuringDownload stops a second download while one runs, and a failed download leaves
 * mImage null so tryImageDownload can start another. Subclasses supply render.
 */
package melbevel.core.english.map.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL11;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import melbevel.core.english.util.CloseableHttpClient;

public abstract class SingleImageRenderable extends Renderable {
	protected Bitmap mImage;
	protected GLSprite mSprite;
	
	private String mImageUrl;
	private volatile boolean mIsDuringDownload = false;
	
	public SingleImageRenderable(String imagePath) {
		mImageUrl = imagePath;
		tryImageDownload();
	}
	
	public void tryImageDownload() {
		if (mImage != null) return;
		if (mIsDuringDownload) return;
		
		Thread downloader = new Thread(new Runnable() { 
			public void run() { 
				CloseableHttpClient httpClient = null;
				try {
					httpClient = new CloseableHttpClient();

					HttpGet httpGet = new HttpGet(mImageUrl);
					byte[] bytes = httpClient.execute(httpGet, sResponseHandler);

					if (bytes != null) {
						// decodeByteArray returns null for bytes it cannot decode, leaving mImage
						// null.
						mImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					}
				} catch (IOException e) {
					// ClientProtocolException is an IOException, so protocol errors are logged
					// here too.
					Log.e("SingleImageDrawable.downloader", "Failed to load : " + mImageUrl);
				} finally {
					// When HttpClient instance is no longer needed,
					// shut down the connection manager to ensure
					// immediate deallocation of all system resources
					if (httpClient != null) {
						try {
							httpClient.close();
						} catch (Exception e) {}
					}
					// Cleared in finally, so success, failure and unexpected exceptions all allow
					// a later retry.
					mIsDuringDownload = false;
				}
			} 
		}); 
		
		// Set before start, so a call made before the thread runs still sees a download in
		// progress.
		mIsDuringDownload = true;
		downloader.setName(IMAGE_DOWNLOADER_THREAD_NAME); 
		downloader.start(); 
	}

	@Override
	public void rebuildRenderResource(GL11 gl) {
		if (mImage != null) {
			mSprite = new GLSprite(gl, mImage);
		}
			
	}
	
	private static final String IMAGE_DOWNLOADER_THREAD_NAME = "Image Downloader";

	// Create a response handler that returns result in byte array
	private static ResponseHandler<byte[]> sResponseHandler = new ResponseHandler<byte[]>() {
		// Returns the whole response body, or null when the response carries no entity.
		public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				return EntityUtils.toByteArray(entity);
			} else {
				return null;
			}
		}
	};
}
