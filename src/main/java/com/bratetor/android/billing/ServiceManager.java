/*
 * Wraps the in-app billing service (API version 3, "inapp" items) for a single activity. bind
 * connects to the service, the connection callback checks whether billing is supported, and the
 * outcome is passed to BillingListener.onServiceConnected. mService is shared state, set by that
 * callback and cleared by unBind or by disconnection. purchase, consume and getPurchaseData
 * therefore only work between a successful onServiceConnected and unBind, and otherwise throw
 * NullPointerException. Response codes taken from bundles and intents are turned into ints by two
 * matching helpers.
 */
package com.bratetor.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceManager {
	/**
	 * API version passed to every service call.
	 */
	private static final int INAPP_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String GOOGLEPLAY_BIND_STRING = "com.android.vending.billing.InAppBillingService.BIND";
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	
	/**
	 * Key of the bundle entry that holds the PendingIntent for the purchase screen.
	 */
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	
    private Activity mParentActivity;
    private BillingListener mListener;
    
    /**
     * @param parent
     * @param listener
     * @throws NullPointerException If activity or BillingListener is null.
     */
    public ServiceManager(Activity parent, BillingListener listener) throws NullPointerException {
    	if(parent == null)
    		throw new NullPointerException("Activity is null");
    	if(listener == null)
    		throw new NullPointerException("BillingListener is null");
    	
    	// The callbacks read mParentActivity and mListener, which are assigned below; the system
    	// invokes them only after bind has been called on the finished object.
    	mServiceConn = new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				mListener.onServiceDisconnected();
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays OTHER_ERROR if isBillingSupported throws, for example a RemoteException.
				int ret = BillingConstants.BILLING_RESULT_OTHER_ERROR;
				try {
					
					int response = mService.isBillingSupported(INAPP_VERSION,
				             mParentActivity.getPackageName(), ITEM_TYPE_INAPP);
					// Any non-zero support response collapses to BILLING_UNAVAILABLE (3).
					if (response == BillingConstants.BILLING_RESULT_OK) {
						ret = BillingConstants.BILLING_RESULT_OK;
					}
					else {
						ret = BillingConstants.BILLING_RESULT_BILLING_UNAVAILABLE;
					}
				}
				catch(Exception e) {
					// ret stays BILLING_RESULT_OTHER_ERROR
				}
				mListener.onServiceConnected(ret);
			}
    	};
    	
    	mParentActivity = parent;
    	mListener = listener;
    }
    
    /**
     * @return If bind to service succeed, return true
     */
    public boolean bind() {
    	boolean ret = true;
    	// When already connected, no new bind is made; the OK callback is posted on a Handler so
    	// the listener runs after bind returns, as it does on the fresh-bind path. Handler() needs
    	// the calling thread to have a Looper.
    	if(mService == null) {
	    	Intent intent = new Intent(GOOGLEPLAY_BIND_STRING);
	        // Binds through the application context, which unBind also uses, because unbindService
	        // must get the same context; false means no matching service or a refused bind.
	        ret = mParentActivity.getApplicationContext().bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    	}
    	else {
    		Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                	mListener.onServiceConnected(BillingConstants.BILLING_RESULT_OK);
                }
            });
    	}
    	return ret;
    }
    
    public void unBind() {
    	// Clearing mServiceConn makes a second unBind call do nothing.
    	if(mServiceConn != null) {
	    	mParentActivity.getApplicationContext().unbindService(mServiceConn);
	    	mServiceConn = null;
	    	mService = null;
    	}
    }
    
    
    /**
     * 
     * @param request_code For identification in onActivityResult
     * @param item_id Purchase item id in Google Play Console
     * @param developerPayload
     * @return response code, if the code is not RESULT_OK, the function will not run.
     * @throws IntentSender.SendIntentException
     * @throws RemoteException
     * @throws NullPointerException If mService is null
     * @throws IllegalArgumentException If item_id is null or empty
     */
    public int purchase(int request_code, String item_id, String developerPayload)
    		throws IntentSender.SendIntentException, RemoteException, NullPointerException, IllegalArgumentException	
    {
    	if(mService == null)
    		throw new NullPointerException("Service not bind");
    	if(item_id == null || item_id.equals(""))
    		throw new IllegalArgumentException("Item id is empty");
    		
    	int response_code;
    	// The returned bundle carries the response code and, when that code is OK, the
    	// PendingIntent for the purchase screen.
    	Bundle purchaseBundle = mService.getBuyIntent(INAPP_VERSION, mParentActivity.getPackageName(),
                item_id, ITEM_TYPE_INAPP, developerPayload);
    	response_code = getResponseCodeFromBundle(purchaseBundle);
    	// Launches the purchase screen only on OK, with a blank fill-in intent and no flags; its
    	// result reaches the parent's onActivityResult with request_code.
    	if(response_code == BillingConstants.BILLING_RESULT_OK) {
    		PendingIntent pendingIntent = purchaseBundle.getParcelable(RESPONSE_BUY_INTENT);
    		mParentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
    				request_code, new Intent(),
                    0, 0, 0);
    	}
    	
    	return response_code;
    }
    
    /**
     * A missing key counts as OK (0); an Integer is used directly, a Long is narrowed to int (Long
     * 7 gives 7), and any other type gives OTHER_ERROR (-9).
     */
    public int getResponseCodeFromBundle(Bundle b) {
    	Object o = b.get(BillingConstants.BILLING_RESPONSE_KEY);
        if (o == null) {
            return BillingConstants.BILLING_RESULT_OK;
        }
        else if (o instanceof Integer) return ((Integer)o).intValue();
        else if (o instanceof Long) return (int)((Long)o).longValue();
        else {
            return BillingConstants.BILLING_RESULT_OTHER_ERROR;
        }
    }
    
    /**
     * Same mapping as getResponseCodeFromBundle, applied to the intent's extras, which must be
     * present.
     */
    public int getResponseCodeFromIntent(Intent i) {
    	Object o = i.getExtras().get(BillingConstants.BILLING_RESPONSE_KEY);
        if (o == null) {
            return BillingConstants.BILLING_RESULT_OK;
        }
        else if (o instanceof Integer) return ((Integer)o).intValue();
        else if (o instanceof Long) return (int)((Long)o).longValue();
        else {
            return BillingConstants.BILLING_RESULT_OTHER_ERROR;
        }
    }
    
    /**
     * @param purchase_token
     * @return response code
     * @throws RemoteException
     * @throws NullPointerException if service has not bind
     * @throws IllegalArgumentException if purchase_token is null or empty
     */
    public int consume(String purchase_token) 
    		throws RemoteException, NullPointerException, IllegalArgumentException {
    	if(mService == null)
    		throw new NullPointerException("Service not bind");
    	if(purchase_token == null || purchase_token.equals(""))
    		throw new IllegalArgumentException("Purchase token is empty");
    	
    	// Returns the service's code unchanged, for example 8 when the item is not owned.
    	return  mService.consumePurchase(INAPP_VERSION, mParentActivity.getPackageName(), purchase_token);
    }
    
    /**
     * 
     * @return HashMap<String, ArrayList<String>> map: key: INAPP_PURCHASE_DATA_LIST, ArrayList<String> is the json list;
     * 			   key: INAPP_DATA_SIGNATURE_LIST, ArrayList<String> is the signature list
     * @throws RemoteException
     * @throws NullPointerException if service has not bind
     */
    public HashMap<String, ArrayList<String>> getPurchaseData() 
    		throws RemoteException, NullPointerException {
    	if(mService == null)
    		throw new NullPointerException("Service not bind");
    	// Both lists stay null unless the response is OK, yet the map always holds both keys, so
    	// callers must check for null values.
    	ArrayList<String> purchaseDataList = null;
    	ArrayList<String> signatureList = null;
    	// A null continuation token asks for the first batch of owned items.
    	Bundle ownedItems = mService.getPurchases(INAPP_VERSION, mParentActivity.getPackageName(), ITEM_TYPE_INAPP, null);
        
        int response = getResponseCodeFromBundle(ownedItems);
        if (response == BillingConstants.BILLING_RESULT_OK) {
        	purchaseDataList = ownedItems.getStringArrayList(BillingConstants.RESPONSE_PURCHASE_DATA_LIST_KEY);
        	signatureList = ownedItems.getStringArrayList(BillingConstants.RESPONSE_SIGNATURE_LIST_KEY);
        }
    	HashMap<String, ArrayList<String>> return_hash = new HashMap<String, ArrayList<String>>();
    	return_hash.put(BillingConstants.RESPONSE_PURCHASE_DATA_LIST_KEY, purchaseDataList);
    	return_hash.put(BillingConstants.RESPONSE_SIGNATURE_LIST_KEY, signatureList);
    	
    	return return_hash;
    }
    
}
