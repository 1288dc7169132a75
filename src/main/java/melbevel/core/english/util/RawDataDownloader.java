/*
 * Downloads the raw body of one URL as a Downloader task and hands the bytes to a listener. The
 * response status is not checked, so any response with a body counts as success. An I/O error or a
 * missing body goes to onFailed.
 */
package melbevel.core.english.util;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class RawDataDownloader implements Downloader.Loader {
	public interface RawDataLoadListener {
		void onSuccess(byte[] rawData, boolean cancel);
		void onFailed(boolean cancel);
	}
	
	private String mUri;
	private RawDataLoadListener mLoadListener;
	
	private boolean canceled = false;
	
	public RawDataDownloader(String uri, RawDataLoadListener loadListener) {
		mUri = uri;
		mLoadListener = loadListener;
	}
	
	@Override
	public void load() {
		// A task canceled before it runs returns without calling the listener, so Downloader.clear
		// gets no callback from it.
		if(canceled) {
			return;
		}
		
		final CloseableHttpClient http = new CloseableHttpClient();
		
		final HttpGet getHttp = new HttpGet(mUri);
		byte[] rawData = null;
		
		try {
			rawData = http.execute(getHttp, new ResponseHandler<byte[]>() {
				@Override
				public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					byte[] rawData = null;
					final HttpEntity entity = response.getEntity();

					if (entity != null) {
						rawData = EntityUtils.toByteArray(entity);
					}
					return rawData;
				}
			});
		} catch (IOException e) {
			loadFailed();
			return;
		}
		
		if (rawData == null) {
			loadFailed();
		} else {
			// A cancel during the download is passed on only as the flag, and the bytes are still
			// delivered.
			mLoadListener.onSuccess(rawData, canceled);
		}
	}
	
	@Override
	public void cancel() {
		canceled = true;
	}
	
	private void loadFailed() {
		mLoadListener.onFailed(canceled);
	}
}
