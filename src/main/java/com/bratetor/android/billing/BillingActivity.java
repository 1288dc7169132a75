/*
 * Runs one billing operation chosen by the EXECUTE extra (buying an item, consuming a purchase, or
 * querying owned items) and ends by passing a BillingConstants code to setResult, not
 * Activity.RESULT_OK. onCreate checks the extras that the chosen operation needs and binds a
 * ServiceManager. The work starts only when onServiceConnected receives the setup result.
 * Consuming and querying finish right away, while purchasing opens the purchase screen and waits
 * for onActivityResult, which unbinds, verifies the returned data against mSignatureBase64 and
 * returns the purchase JSON.
 */
package com.bratetor.android.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements BillingListener so that the ServiceManager it creates can call back into it once the
 * billing connection is set up.
 */
public class BillingActivity extends Activity 
	implements BillingListener
{
	/**
	 * Values accepted in the KEY_EXECUTE extra; any other non-negative value passes onCreate and
	 * is rejected in onServiceConnected.
	 */
	public static final int EXECUTE_PURCHASING = 0;
	public static final int EXECUTE_CONSUMING = 1;
	public static final int EXECUTE_QUERYING = 2;
	
	/**
	 * Purchasing needs ITEM_ID and SIGNATURE_BASE64 (DEVELOPER_PAYLOAD is optional), consuming
	 * needs PURCHASE_TOKEN, and querying needs SIGNATURE_BASE64.
	 */
	public static final String KEY_EXECUTE = "EXECUTE";
	public static final String KEY_ITEM_ID = "ITEM_ID";
	public static final String KEY_PURCHASE_TOKEN = "PURCHASE_TOKEN";
	public static final String KEY_SIGNATURE_BASE64 = "SIGNATURE_BASE64";
	public static final String KEY_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	
	/**
	 * Request code handed to ServiceManager.purchase; the purchase screen's result comes back
	 * through onActivityResult.
	 */
	private final int REQ_PURCHASING = 10001;
	private ServiceManager mServiceManager;
	private int mExecuteType;
	private String mItemId;
	private String mPurchaseToken;
	private String mSignatureBase64;
	private String mDeveloperPayload;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		// A missing extra yields the default -1, which is reported as
		// BILLING_RESULT_EXECUTE_TYPE_ERROR (-2).
		mExecuteType = intent.getIntExtra(KEY_EXECUTE, -1);

		if(mExecuteType == -1)
		{
			setResult(BillingConstants.BILLING_RESULT_EXECUTE_TYPE_ERROR);
			finish();
			return;
		}
		
		if(mExecuteType == EXECUTE_PURCHASING)
		{
			mItemId = intent.getStringExtra(KEY_ITEM_ID);
			mSignatureBase64 = intent.getStringExtra(KEY_SIGNATURE_BASE64);
			mDeveloperPayload = intent.getStringExtra(KEY_DEVELOPER_PAYLOAD);
			if( mItemId == null || mItemId.equals("") ||
					mSignatureBase64 == null || mSignatureBase64.equals("") )
			{
				setResult(BillingConstants.BILLING_RESULT_PARAM_ERROR);
				finish();
				return;
			}
			// The payload is normalised to an empty string so purchase always receives a non-null
			// value.
			if( mDeveloperPayload == null )
				mDeveloperPayload = "";
		}
		else if(mExecuteType == EXECUTE_CONSUMING)
		{
			mPurchaseToken = intent.getStringExtra(KEY_PURCHASE_TOKEN);
			if( mPurchaseToken == null || mPurchaseToken.equals(""))
			{
				setResult(BillingConstants.BILLING_RESULT_PARAM_ERROR);
				finish();
				return;
			}
		}
		else if(mExecuteType == EXECUTE_QUERYING)
		{
			mSignatureBase64 = intent.getStringExtra(KEY_SIGNATURE_BASE64);
			if( mSignatureBase64 == null || mSignatureBase64.equals(""))
			{
				setResult(BillingConstants.BILLING_RESULT_PARAM_ERROR);
				finish();
				return;
			}
		}
		
		// A false return from bind means the bind request was refused at once; otherwise the
		// outcome arrives later in onServiceConnected.
		mServiceManager = new ServiceManager(this, this);
		if(!mServiceManager.bind()) {
			setResult(BillingConstants.BILLING_RESULT_BIND_ERROR);
			finish();
			return;
		}
	}
	
	
	//----------------------------------------------------------
	//            Begin of BillingListener
	//----------------------------------------------------------
	@Override
	public void onServiceConnected(int setup_result) {
		// Any setup result other than OK, including OTHER_ERROR (-9) from a failed support check,
		// is reported as BILLING_RESULT_BILLING_UNAVAILABLE (3).
		if(setup_result == BillingConstants.BILLING_RESULT_OK) {
			switch(mExecuteType)
			{
			case EXECUTE_PURCHASING:
				purchasing();
				break;
			case EXECUTE_CONSUMING:
				consuming();
				break;
			case EXECUTE_QUERYING:
				querying();
				break;
			default:
				mServiceManager.unBind();
				setResult(BillingConstants.BILLING_RESULT_EXECUTE_TYPE_ERROR);
				finish();
				break;
			}
		}
		else {
			mServiceManager.unBind();
			setResult(BillingConstants.BILLING_RESULT_BILLING_UNAVAILABLE);
			finish();
		}
		
	}

	/**
	 * Nothing to do here; each operation path already unbinds and finishes on its own.
	 */
	@Override
	public void onServiceDisconnected() {
		
	}
	//----------------------------------------------------------
	//            End of BillingListener
	//----------------------------------------------------------
	private void purchasing() {
		try {
			// On OK, the purchase screen has been launched and the activity stays open and bound
			// until onActivityResult; only a non-OK code ends it here.
			int response_code = mServiceManager.purchase(REQ_PURCHASING, mItemId, mDeveloperPayload);
			//if a error occur
			if(response_code != BillingConstants.BILLING_RESULT_OK) {
				mServiceManager.unBind();
				setResult(response_code);
				finish();	
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			mServiceManager.unBind();
			setResult(BillingConstants.BILLING_RESULT_OTHER_ERROR);
			finish();
		}
	}
	
	private void consuming() {
		try {
			// The service's code is returned unchanged, for example 8 (ITEM_NOT_OWNED).
			int ret = mServiceManager.consume(mPurchaseToken);
			mServiceManager.unBind();
			setResult(ret);
			finish();
		}
		catch(Exception e) {
			mServiceManager.unBind();
			setResult(BillingConstants.BILLING_RESULT_OTHER_ERROR);
			finish();
		}
	}
	
	
	private void querying() {
		ArrayList<String> purchaseDataList;
		ArrayList<String> signatureList;
		try {
			HashMap<String, ArrayList<String>> hash = mServiceManager.getPurchaseData();
			// Unbinds before examining the lists, because no further service calls follow.
			mServiceManager.unBind();
			purchaseDataList = hash.get(BillingConstants.RESPONSE_PURCHASE_DATA_LIST_KEY);
			signatureList = hash.get(BillingConstants.RESPONSE_SIGNATURE_LIST_KEY);
			// getPurchaseData leaves both lists null when the service's response code was not OK.
			if(purchaseDataList == null || signatureList == null)
			{
				setResult(BillingConstants.BILLING_RESULT_OTHER_ERROR);
				finish();
				return;
			}
			// Every entry must pass verification; the first failure rejects the whole query and
			// returns no data, while an empty list still yields OK with an empty list.
			for(int i=0; i<purchaseDataList.size(); i++)
			{
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if(!Security.verifyPurchase(mSignatureBase64, purchaseData, signature))
				{
					setResult(BillingConstants.BILLING_RESULT_OTHER_ERROR);
					finish();
					return;
				}
			}
			Intent intent = new Intent();
			// Only the purchase JSON list is returned to the caller; the signatures are used here
			// and dropped.
			intent.putStringArrayListExtra(BillingConstants.RESPONSE_PURCHASE_DATA_LIST_KEY, purchaseDataList);
			setResult(BillingConstants.BILLING_RESULT_OK, intent);
		}
		catch(Exception e) {
			mServiceManager.unBind();
			setResult(BillingConstants.BILLING_RESULT_OTHER_ERROR);
		}
		
		// Runs after both the success path and the exception path; the early returns above have
		// already finished.
		finish();
	}
	

	/**
	 * Ends the purchase flow. The service is unbound first because no further calls are made
	 * whatever the outcome, and a null data intent is reported as OTHER_ERROR.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//unbind for purchase now
		mServiceManager.unBind();
		if(data == null) {
			setResult(BillingConstants.BILLING_RESULT_OTHER_ERROR);
			finish();
			return;
		}
		//get response
		int responseCode = mServiceManager.getResponseCodeFromIntent(data);
		// Success needs both the activity result RESULT_OK and a billing response of OK; otherwise
		// only the response code is returned, with no data.
		if(resultCode == Activity.RESULT_OK && responseCode == BillingConstants.BILLING_RESULT_OK) {
			// These literal keys are equal to RESPONSE_PURCHASE_DATA_KEY and
			// RESPONSE_SIGNATURE_KEY.
			String purchase_data = data.getStringExtra("INAPP_PURCHASE_DATA");//got json data.
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");//got signature
			// Verified with the same key that onCreate required, so a failed check returns
			// OTHER_ERROR and no purchase data.
			if(!Security.verifyPurchase(mSignatureBase64, purchase_data, dataSignature))
			{
				setResult(BillingConstants.BILLING_RESULT_OTHER_ERROR);
				finish();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra(BillingConstants.RESPONSE_PURCHASE_DATA_KEY, purchase_data);
			setResult(responseCode, intent);
		} else {
			setResult(responseCode);
		}
		finish();
	}	
	
}
