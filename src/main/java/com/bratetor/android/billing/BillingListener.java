/*
 * Callbacks through which ServiceManager reports billing connection setup and disconnection.
 */
package com.bratetor.android.billing;

public interface BillingListener {
	
	public void onServiceConnected(int setup_result);
	public void onServiceDisconnected();
}
