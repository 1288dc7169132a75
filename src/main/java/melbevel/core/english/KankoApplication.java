/*
 * Holds fixed flags for which store build this is, the product id that follows from them, and a
 * Google Play purchase time and token set from outside.
 */
package melbevel.core.english;

import android.app.Application;

public class KankoApplication extends Application {
	
	// 有料版
	private final boolean MODE_FREE	= false;
	private final boolean MODE_KT	= false;
	private final boolean MODE_SKT	= false;
	private final boolean MODE_LGU	= false;
	private final boolean MODE_GOOGLEPLAY	= true;
	
	private final String PID_KT			= "P0001";
	private final String PID_SKT		= "YOUR_SKT_PID";
	private final String PID_LGU		= "YOUR_LGU_PID";
	
	// Google Playの購入情報
	private long purchaseTime 	= 0;
	/**
	 * The time stays 0 and the token null until their setters are called.
	 */
	private String purchaseToken = null;
	public long getPurchaseTime() {
		return purchaseTime;
	}

	public void setPurchaseTime(long purchaseTime) {
		this.purchaseTime = purchaseTime;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public boolean isFreeMode() {
		return MODE_FREE;
	}
	
	public boolean isKTMode() {
		return MODE_KT;
	}

	public boolean isSKTMode() {
		return MODE_SKT;
	}

	public boolean isLGUMode() {
		return MODE_LGU;
	}
	public boolean isGooglePlayMode() {
		return MODE_GOOGLEPLAY;
	}

	
	/**
	 * Checks KT, then SKT, then LGU, and returns the id of the first flag that is set; with the
	 * flags as given here none is set, so the result is null.
	 */
	public String getPID() {
		return (isKTMode() ? PID_KT : 
				isSKTMode() ? PID_SKT :
				isLGUMode() ? PID_LGU: null);
	}
	
	
}
