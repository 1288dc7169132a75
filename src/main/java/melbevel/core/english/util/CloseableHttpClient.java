/*
 * Builds Apache HTTP clients that share one user-agent string and fixed socket settings, and lets
 * a caller shut a client's connections down through close(). setDefaultUserAgent composes the
 * agent from package and device data into a static field. Every constructor calls its matching
 * superclass constructor and then copies that field into the new client's params, so the agent
 * must be set before a client is created for it to apply there.
 */
package melbevel.core.english.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import melbevel.core.english.R;

public class CloseableHttpClient extends DefaultHttpClient {
	
	/**
	 * Read only when a client is constructed, so later changes leave existing clients unchanged.
	 * KankoWebView also reads it for its web view agent.
	 */
	public static String DEFAULT_USER_AGENT = "";
	
	private static final String UA_APP_NAME = "dmapnavi_gotouchi";
	private static final String UA_CARRIER = "GoolgePlayEN";
	
	/**
	 * Thirty seconds in milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 30 * 1000;

	/**
	 * コンストラクタ
	 */
	public CloseableHttpClient() {
		super();
		setDefault();
	}

	/**
	 * コンストラクタ
	 * @param params HttpParams
	 * @see org.apache.http.impl.client.DefaultHttpClient#DefaultHttpClient(HttpParams)
	 */
	public CloseableHttpClient(HttpParams params) {
		super(params);
		setDefault();
	}

	/**
	 * コンストラクタ
	 * @param conman ClientConnectionManager
	 * @param params HttpParams
	 * @see org.apache.http.impl.client.DefaultHttpClient#DefaultHttpClient(ClientConnectionManager, HttpParams)
	 */
	public CloseableHttpClient(ClientConnectionManager conman,
			HttpParams params) {
		super(conman, params);
		setDefault();
	}
	
	private void setDefault() {
		final HttpParams params = getParams();
		//ユーザーエージェント:
		params.setParameter(CoreProtocolPNames.USER_AGENT, DEFAULT_USER_AGENT);
		//TcpNoDelay: 無効(Nagleアルゴリズムを使用する)
		HttpConnectionParams.setTcpNoDelay(params, false);
		//Connection Timeout: コネクション接続にかけられる最大時間
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
		//Socket Timeout: データ受信に掛けられる最大時間
		HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
		HttpConnectionParams.setLinger(params, 0);
	}
	
	public void close() {
		final ClientConnectionManager connection = getConnectionManager();
		// Shutting the manager closes all of its connections, so call this once the client is
		// finished with.
		connection.shutdown();
	}
	
	/**
	 * ユーザーエージェント文字列を作成、設定する。
	 * @param context コンテキスト
	 */
	public static void setDefaultUserAgent(Context context) {
		final String appname = context.getPackageName();
		final PackageManager manager = context.getPackageManager();
		final TelephonyManager telephone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			final PackageInfo info = manager.getPackageInfo(appname, 0);
			// Example: versionName 1.2 and versionCode 5 give the segment 1.2-5 after the app
			// name, followed by the carrier part, the device model, the OS release, a fixed DUMMY
			// token and the package-id resource.
			DEFAULT_USER_AGENT = UA_APP_NAME + "/" + info.versionName + "-" + info.versionCode + "/" +
							UA_CARRIER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + 
							"DUMMY" + "/" + context.getString(R.string.user_agent_package_id);
			final String device_id = context.getString(R.string.user_agent_device_id);
			// The device-id resource is appended as a final segment only when it is non-empty.
			if(device_id.length() > 0) {
				DEFAULT_USER_AGENT = DEFAULT_USER_AGENT +  "/" + device_id;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, DEFAULT_USER_AGENT keeps its previous value.
			e.printStackTrace();
		}
	}
}
