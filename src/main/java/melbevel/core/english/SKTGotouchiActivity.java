/*
 * Runs one in-app purchase through the IAPActivity base class and hands its outcome back as a
 * result code: 0 after a completed purchase, 1 after a cancel, and 2 after an error. onCreate
 * fills an IAPLibSetting, initialises the library, takes the product ID from the "pid" extra and
 * opens the purchase dialog. After that the library reports through mClientListener. Back presses
 * are swallowed, so the activity closes only from those callbacks.
 */
package melbevel.core.english;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class SKTGotouchiActivity extends IAPActivity {
	String AppID = "YOUR_SKT_APP_ID";
	String PID = "0900648382";
	
	String BP_IP = null;	// Billing Proxy IP Address
	int BP_Port = 0;		// Billing Proxy가 사용하는 port

	String pName = null;	// 팝업Title 명
	String pTid = null;		// Item 식별자
	String pBpInfo = null;	// 빌링 연동시 사용되는 server 정보

	// 결제 1회 성공여부
	Boolean bPaid = false;

	final int DUPLICATED = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		// IAP 시작전 설정 해야 하는 값들
		IAPLibSetting setting = new IAPLibSetting();

		setting.AppID = AppID;
		setting.BP_IP = BP_IP;
		setting.BP_Port = BP_Port;

		setting.ClientListener = mClientListener;

		// A failure during init is only printed, and the purchase dialog below is still requested.
		try {
			// IAP Interface 호출
			IAPLibInit(setting);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Replaces the default product ID; with no "pid" extra it becomes null.
		PID = intent.getStringExtra("pid");
		
		Log.d("debug", "================>> PID = "+PID);
		// 팝업 호출
		popPurchaseDlg(PID, pName, pTid, pBpInfo);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}

	IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener() {
		@Override
		public void onError(int errorCode, int status) {
			// The switch has only a default branch, so every error code ends the activity with
			// result 2.
			switch (errorCode) {
				default:
					setResult(2);
					Log.d("debug", "=========>>"+"onError");
					SKTGotouchiActivity.this.finish();
					break;
			}
		}
		
		@Override
		public Boolean onItemQueryComplete() {
			Log.d("debug", "=========>>"+"onItemQueryComplete");
			return true;
		}

		@Override
		public void onItemAuthInfo(ItemAuthInfo itemAuthInfo) {
			
		}

		@Override
		public void onDlgError() {
			setResult(2);
			Log.d("debug", "=========>>"+"onDlgError");
			SKTGotouchiActivity.this.finish();
		}

		@Override
		public void onDlgPurchaseCancel() {
			Log.d("debug", "=========>>"+"onDlgPurchaseCancel");
			setResult(1);
			SKTGotouchiActivity.this.finish();
		}

		@Override
		public void onItemPurchaseComplete() {
			Log.d("debug", "=========>>"+"onItemPurchaseComplete");
			bPaid = true;
			
			SKTGotouchiActivity.this.setResult(0);
			SKTGotouchiActivity.this.finish();
		}

		@Override
		public void onPurchaseDismiss() {
			Log.d("debug", "=========>>"+"onPurchaseDismiss");
			SKTGotouchiActivity.this.finish();
		}

		@Override
		public void onJoinDialogCancel() {
			setResult(1);
			Log.d("debug", "=========>>"+"onJoinDialogCancel");
			SKTGotouchiActivity.this.finish();
		}

		@Override
		public void onDlgAutoPurchaseInfoCancel() {
			setResult(1);
			Log.d("debug", "=========>>"+"onDlgAutoPurchaseInfoCancel");
			SKTGotouchiActivity.this.finish();
		}

		@Override
		public void onItemUseQuery(ItemUse mUse) {
			
		}

		@Override
		public void onWholeQuery(ItemAuth[] itemAuth) {
			
		}
	};
}
