/*
 * Runs one in-app purchase through the LguIAPLib base class and reports the outcome to the
 * activity that started it. onCreate builds the library setting, initialises the library, reads
 * the product ID from the "pid" extra and opens the purchase dialog. The library then answers
 * through mClientListener: a completed purchase, an error or a dialog cancel each set a result
 * code (0, 2 and 1) and finish the activity. The query callbacks only show a Toast, and the back
 * key is swallowed so the screen closes only through these callbacks.
 */
package melbevel.core.english;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.feelingk.lguiab.LguIAPLib;
import com.feelingk.lguiab.util.Logger;
import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.List;

public class LGUGotouchiActivity extends LguIAPLib {

	/**
	 * Built once in onCreate and passed both to the init call and to the purchase dialog, so the
	 * two share one configuration.
	 */
	private IAPLibSetting setting = null;
	
	/** 테스트를 위한 Application ID */
	private String mTestAppID = "YOUR_LGU_APP_ID";           
	/** 테스트를 위한 결제서버 IP */
	private String mTestBpIP = null;                   
	/** 테스트를 위한 결제서버 Port */
	private String mTestBpPort = "0";                 
	/** 테스트를 위한 결제서버 URL path */
	private String mTestBpUri = null;                        
	/** 테스트를 위한 결제 정보 */
	private String mTestBpData = null;
 
	/** 테스트를 위한 Product ID */
	private String mTestPID;
	
	/** Test 서버 ON/OFF
	 * ON = TestServer, OFF = RealServer 
	 */
	private boolean serverType = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();		
		
		// setting 값을 설정한다.
		setting = new IAPLibSetting(this, mTestAppID, mTestBpIP, mTestBpPort, serverType, mClientListener);
		
		// Runs after the setting is built and before the purchase dialog is requested, since the
		// dialog call takes the same setting.
		LguIAPLibInit(setting); 	
		// If the starter supplied no "pid" extra this is null, and the dialog is requested with a
		// null product ID.
		mTestPID = intent.getStringExtra("pid");
		Log.d("debug","=================>>mTestPID = "+mTestPID);
		lguIABpopPurchaseDlg(this, mTestAppID ,mTestPID, mTestBpUri, mTestBpData, setting);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:
				// Consuming the back key keeps the user from leaving the purchase screen before a
				// callback has set a result code.
				return true;
		}
		return super.onKeyDown(keyCode, event);		
	}

	private LguIAPLib.OnClientListener mClientListener = new LguIAPLib.OnClientListener() {
		@Override
		public boolean lguIABonItemQueryComplete() {
			Logger.i("onItemQueryComplete!!");
			return true;
		}

		@Override
		public void lguIABonItemPurchaseComplete() {
			Logger.i("onItemPurchaseComplete!!");
			Log.d("debug","=================>>onItemPurchaseComplete");
			
			LGUGotouchiActivity.this.setResult(0);
			LGUGotouchiActivity.this.finish();			
		}

		@Override
		public void lguIABonError(int errorCode, int retCode) {
			LGUGotouchiActivity.this.setResult(2);
			LGUGotouchiActivity.this.finish();			
		}

		@Override
		public void lguIABonWholeQuery(List<ProductItemInfo> itemAuth) {
			Logger.i("onWholeQuery!!");
			String strOut = "value : ";
			for(ProductItemInfo productItem:itemAuth){
				strOut += (productItem.getPid()+" : "+productItem.getProductName()+"\n");
			}
			Toast toast = Toast.makeText(LGUGotouchiActivity.this, strOut, Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void lguIABonItemUseQuery(UseItemInfo itemUse) {			
			String strOut = "value : ";
			strOut += "ID :"+itemUse.getPid()+"\n";
			strOut += "NAME: "+itemUse.getProductName()+"\n";
			strOut += "COUNT: "+itemUse.getCnt();
			
			Toast toast  = Toast.makeText(LGUGotouchiActivity.this, strOut, Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void lguIABonItemAuthInfo(ProductItemInfo itemAuthInfo) {
			
			String strOut  = "[endDate]\n";
			// The end date is read as fixed-width digits: for "12345678" this shows year 1234,
			// month 56 and day 78, and a value shorter than eight characters makes substring
			// throw.
			strOut += "year : "+itemAuthInfo.getEndDate().substring(0, 4)+"\n";
			strOut += "month : "+itemAuthInfo.getEndDate().substring(4, 6)+"\n";
			strOut += "day : "+itemAuthInfo.getEndDate().substring(6, 8);
			
			Toast toast  = Toast.makeText(LGUGotouchiActivity.this, strOut, Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void lguIABonDlgPurchaseCancel() {
			LGUGotouchiActivity.this.setResult(1);
			LGUGotouchiActivity.this.finish();
		}
		
		@Override
		public void lguIABonDlgClick() {
			// Sets result 1 but does not finish, so the code stays in place until a later callback
			// overrides it or finishes the activity.
			LGUGotouchiActivity.this.setResult(1);
		}
	};
	
}
