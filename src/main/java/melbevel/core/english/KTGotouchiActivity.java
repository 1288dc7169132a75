/*
 * Starts a purchase through the in-app billing base class as soon as it is created, and ends with
 * a result code taken from the purchase callback.
 */
package melbevel.core.english;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.OnInAppListener;
import com.kt.olleh.inapp.net.Response;

public class KTGotouchiActivity extends KTInAppActivity {
	
	
	String AppID = "YOUR_KT_APP_ID";
	String PID = "P0001";
	private String mSelectAppID = null;
	private String mSelectTitle = null;
	private String mSelectDiID = null;
	private String mPrice = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// The listener is registered before purchase so its callbacks receive the outcome.
		init(mInAPInformationListener);
		
			// The product id comes from the pid extra; if the extra is missing, PID becomes null.
			PID = intent.getStringExtra("pid");
			Log.d("debug", "============>> PID = " + PID);
			purchase(AppID, PID);
		
	}
	
	OnInAppListener mInAPInformationListener = new OnInAppListener() {

		@Override
		public void OnResultAPI(String request, Response data) {
			
		}

		@Override
		public void OnResultOLDAPI(String request, String data) {
			
		}

		@Override
		public void OnError(String request, String data) {
			// An error ends the activity with result 2, and a completed purchase ends it with
			// result 0.
			setResult(2);
			finish();
		}

		@Override
		public void OnResultPurchase(String data) {
			setResult(0);
			finish();
		}

		@Override
		public void OnResultFileURL(String response, String file_url) {
			
		}
		
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Back is swallowed, so the user cannot leave this screen while the purchase runs.
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
