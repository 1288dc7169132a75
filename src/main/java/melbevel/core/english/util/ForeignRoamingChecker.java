/*
 * Tracks whether the phone is registered on a network whose operator code does not start with
 * MCC_JP, and reports changes to listeners. init creates one shared instance from the application
 * context and subscribes it to service-state changes, and getInstance throws until init has run.
 * Each callback writes the flag, opens a one-shot latch and notifies the listeners, so isForeing
 * blocks until the first callback has arrived.
 */
package melbevel.core.english.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ForeignRoamingChecker {
	public interface ForeingRoamingListener {
		void onChanged(boolean isForeign);
	}

	private static final String TAG = ForeignRoamingChecker.class.getSimpleName();

	private static final String MCC_KR 				= "450";
	private static final String MCC_JP				= "440";

	private static final String ERROR_NOT_INI = "Error: RoamingChecker Not Initialize.";

	private static ForeignRoamingChecker sRoamingChecker;

	private TelephonyManager 		mTelephonyManager;
	private boolean 				mIsForeing;

	private List<ForeingRoamingListener> mListeners;

	/**
	 * Count 1: isForeing waits on this until the first service-state callback.
	 */
	private CountDownLatch mForeingStateLatch = new CountDownLatch(1);

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			final int state = serviceState.getState();
			if(state == ServiceState.STATE_IN_SERVICE) {
				String operator = mTelephonyManager.getNetworkOperator();
				// Example: an operator starting with 440 gives false, any other non-empty operator
				// gives true, and an empty operator string counts as not foreign.
				if (operator.equals("") == false && operator.startsWith(MCC_JP) == false){
					mIsForeing = true;
				} else {
					mIsForeing = false;
				}
			}
			else
				mIsForeing = false;

			// Opened once the flag is written. Only the first call has an effect, because the latch
			// opens once.
			mForeingStateLatch.countDown();

			// Every registered listener is told after each callback, even when the flag has not
			// changed.
			for (ForeingRoamingListener listener : mListeners) {
				listener.onChanged(mIsForeing);
			}
		}
	};

	private ForeignRoamingChecker(Context context) {
		mTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

		mListeners = new ArrayList<ForeingRoamingListener>();
	}

	public static void init(Context context) {
		if (sRoamingChecker == null) {
			// Later calls keep the first instance and ignore their context.
			sRoamingChecker = new ForeignRoamingChecker(context);
		}
	}

	public static ForeignRoamingChecker getInstance() {
		if(sRoamingChecker == null) {
			throw new IllegalStateException(ERROR_NOT_INI);
		}

		return sRoamingChecker;
	}

	/**
	 * Blocks the caller until the first service-state callback and never returns before it.
	 */
	public boolean isForeing() throws InterruptedException {
		mForeingStateLatch.await();
		return mIsForeing;
	}

	public boolean registerListener(ForeingRoamingListener listener) {
		mListeners.add(listener);
		// Returns the current flag without waiting on the latch, so it reads false before the
		// first callback.
		return mIsForeing;
	}

	public void unregisterListener(ForeingRoamingListener listener) {
		mListeners.remove(listener);
	}
}
