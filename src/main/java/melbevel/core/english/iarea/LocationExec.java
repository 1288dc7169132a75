/*
 * Makes one blocking location request. It builds a fixed XML body holding two API keys and empty
 * OptionProperty fields that ask for area and address data, then posts it over HTTPS to the URL in
 * the LOCATION_EXEC string resource and reads the whole reply as text. A 200 reply goes to
 * LbsXml.parseXml; any other status gives an LbsResult carrying only that status as its error
 * code. Each call creates and shuts down its own connection manager, so no connections are reused
 * between calls, and any exception yields null.
 */
package melbevel.core.english.iarea;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import melbevel.core.english.R;
import melbevel.core.english.util.CloseableHttpClient;

public class LocationExec {

	/**
	 * Milliseconds: up to 70 s to connect and 180 s of silence while waiting for data.
	 */
	private static final int HTTP_CONN_TIMEOUT = 70000;
	private static final int HTTP_SO_TIMEOUT = 180000;
	private static final int PORT_NO = 443;

	private static final String API_KEY_1 = "YOUR_API_KEY_1";

	private static final String API_KEY_2 = "YOUR_API_KEY_2";

	/**
	 * Reassigned from the LOCATION_EXEC resource on every exec call, just before the post is
	 * built.
	 */
	private static String URL = "";

	public LocationExec(){
	}

	/**
	 * Blocks up to the timeouts, so it has to run off the main thread, as LocationThread and
	 * IareaLocationGetTask do; it returns null on any exception, a status-only result on non-200,
	 * or else parseXml's result.
	 */
	public LbsResult exec(Context context) {
		LbsResult lbsResult = null;
		ClientConnectionManager ccm = null;

		try {

			StringBuffer messageBody = new StringBuffer();
			messageBody.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			messageBody.append("<DDF ver=\"1.0\">\r\n");
			messageBody.append("<RequestInfo>\r\n");
			messageBody.append("<RequestParam>\r\n");
			messageBody.append("<APIKey>\r\n");

			messageBody.append("<APIKey1_ID>").append(API_KEY_1)
							.append("</APIKey1_ID>\r\n");
			messageBody.append("<APIKey2>").append(API_KEY_2).append("</APIKey2>\r\n");

			messageBody.append("</APIKey>\r\n");

			messageBody.append("<OptionProperty>\r\n");
            // Empty elements name the optional properties wanted in the reply; LbsXml reads the
            // same names under DDF/Feature/OptionProperty.
            messageBody.append("<AreaCode></AreaCode>\r\n");
            messageBody.append("<AreaName></AreaName>\r\n");
            messageBody.append("<Adr></Adr>\r\n");
            messageBody.append("<AdrCode></AdrCode>\r\n");
            messageBody.append("<PostCode></PostCode>\r\n");
            messageBody.append("</OptionProperty>\r\n");

			messageBody.append("</RequestParam>\r\n");
			messageBody.append("</RequestInfo>\r\n");
			messageBody.append("</DDF>\r\n");

			SchemeRegistry schemeRegistry = new SchemeRegistry();

			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			// Only https is registered, so an http URL in the resource makes execute throw, and
			// exec returns null.
			schemeRegistry.register(new Scheme("https", sslSocketFactory, PORT_NO));


			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, HTTP_CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_SO_TIMEOUT);
			ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

			URL = context.getResources().getString(R.string.LOCATION_EXEC);

			HttpPost httpPost = new HttpPost(URL);
			httpPost.setEntity(new StringEntity(messageBody.toString(), "UTF-8"));
			httpPost.addHeader("Content-Type", "application/xml; charset=UTF-8");

			HttpClient httpClient = new CloseableHttpClient (ccm, params);

			HttpResponse response = httpClient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();


			StringBuffer bufResponseXmlData = new StringBuffer();
			HttpEntity entity = response.getEntity();
			BufferedReader in = null;

			try {
				if (entity != null) {

					InputStream instream = entity.getContent();
					in = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
					// Lines are rejoined with CRLF; the pull parser doesn't depend on the line
					// breaks.
					for (String xmlStr = ""; null != (xmlStr = in.readLine());) {
						bufResponseXmlData.append(xmlStr).append("\r\n");
					}

				}
			} finally {
				// Once the body has been fully read, aborting only drops the connection.
				httpPost.abort();
				if (in != null) {
					in.close();
				}
			}


			StringBuffer text = new StringBuffer();
			text.append("HTTP status code").append(":").append(statusCode);

			String xml = bufResponseXmlData.toString();

			lbsResult = new LbsResult();

			// On non-200 the status becomes the error code, for example "503"; checkLbsResult
			// rejects that, and the result code stays empty.
			if ( statusCode != HttpStatus.SC_OK) {
				lbsResult.setErrorCode(Integer.toString( statusCode));
			} else {
				lbsResult = LbsXml.parseXml(xml);
			}

		} catch (Exception e) {
			e.printStackTrace();
			lbsResult = null;
		} finally {
			// Runs whether the request succeeded or threw; ccm is null only when the failure came
			// before it was created.
			if (ccm != null) {
				ccm.shutdown();
			}
		}
		return lbsResult;
	}
}
