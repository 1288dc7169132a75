/*
 * Runs LocationManager searches through one shared instance, forwards each provider event to a
 * single KankoLocationListener, and fires a timeout callback if no fix arrives in time. A start
 * call registers the GPS or network listener for the requested mode and at once reports the last
 * known GPS fix. It then starts a thread that sleeps for the timeout. The first location update,
 * stopTimeOut or stopLocation interrupts that thread, so the timeout callback is skipped.
 * stopLocation unregisters both listeners and clears the stored listener. That listener is read by
 * the provider callbacks and by the timeout thread.
 */
package melbevel.core.english.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class KankoLocation {
    /** 共通LBS検索 */
    public static final int MODE_MULTI = 0;
    /** GPS検索 */
    public static final int MODE_GPS = 1;
    /** Network検索 */
    public static final int MODE_NETWORK = 2;

    /** デバッグプリントのON/OFF */
    private static final boolean ENABLE_DBG_PRINT = false;

    /** タイムアウト デフォルト値 (msec) */
    private static final int DEFAULT_TIMEOUT_MS = 60000;
    /** LBS取得のmin distance 距離 */
    private static final int LOCATION_MARGIN_DISTANCE = 5;
    /** LBS取得のmin time 時間 (msec)*/
    private static final int LOCATION_MARGIN_TIME = 1500;
    /** スレッド名 */
    private static final String THREAD_NAME_TIMEOUT_TASK = "KankoLocation Time Out Task";

    /**
     * These listener objects are fixed, so removeUpdates can unregister exactly what the start
     * methods registered.
     */
    private final GpsListener mGpsListener = new GpsListener();
    private final NetworkListener mNetworkListener = new NetworkListener();
    /**
     * Read by the provider callbacks and by the timeout thread; while it is null, events are
     * dropped.
     */
    private KankoLocationListener mListener;
    private TimeOutTask mTimeoutTask;
    /** タイムアウトスレッド */
    private Thread mTimeOutThread;

    /**
     * シングルトンオブジェクト
     */
    private static final KankoLocation mInstance = new KankoLocation();

    /**
     * コンストラクタ
     */
    private KankoLocation(){

    }

    /**
     * インスタンス取得
     * @return
     * 			インスタンス
     */
    public static KankoLocation getInstance(){
    	return mInstance;
    }

    /**
     * LBS検索開始
     * @param context
     *          コンテキスト
     * @param mode
     *          検索モード
     */
    public boolean startLocation(Context context, KankoLocationListener listener, int mode){
    	return startLocation(context, listener, DEFAULT_TIMEOUT_MS, mode);
    }

    /**
     * LBS検索開始
     * @param context
     *          コンテキスト
     * @param listener
     *          リスナー
     * @param timeOut
     *          タイムアウト時間 (単位: msec)
     * @param mode
     *          検索モード
     */
    public boolean startLocation(Context context, KankoLocationListener listener, int timeOut, int mode){
    	// Becomes true only when a provider was registered; it gates the timeout thread and is the
    	// return value.
    	boolean ret = false;

    	Location lastNetworkLocation = null;
    	Location lastGpsLocation = null;

    	LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    	List<String> providers = locationManager.getProviders(true);
		// Each branch also checks the mode, so one call registers at most one provider; MODE_MULTI
		// matches neither branch, returns false and starts no timeout.
		if(providers.contains(LocationManager.GPS_PROVIDER) && mode == MODE_GPS){
    		// GPS updates come at most every 1500 ms and 5 m.
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MARGIN_TIME, LOCATION_MARGIN_DISTANCE, mGpsListener);
    		lastGpsLocation =  locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		ret = true;
    		dbgPrint("start Gps Location.");
    	}
    	if(providers.contains(LocationManager.NETWORK_PROVIDER) && mode == MODE_NETWORK){
    		// Network updates come every 3000 ms (LOCATION_MARGIN_TIME * 2) with no distance
    		// threshold.
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_MARGIN_TIME * 2, 0, mNetworkListener);
    		lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    		ret = true;
    		dbgPrint("start Network Location.");
    	}

    	// The listener is stored even when nothing was registered, so it still receives the
    	// immediate last-known callback.
    	setListener(listener);
    	if (listener != null) {
    		// Only the GPS last fix is passed; the network slot is always null here, and
    		// lastNetworkLocation only feeds debug output.
    		listener.OnGetLastKnownLocation(lastGpsLocation, null);

    		if(lastGpsLocation != null){
        		dbgPrint("found last Gps Location");
        	}
        	if(lastNetworkLocation != null){
        		dbgPrint("found last Network Location");
        	}
		}

    	// Interrupts any earlier timeout thread first, so a restart does not let the old one fire
    	// into the new listener.
    	stopTimeOut();
    	// A timeOut of zero or less runs without a timeout; the default 60000 ms sleeps one minute
    	// before OnLocationTimeoutCallback.
    	if(ret && timeOut > 0){
    		mTimeoutTask = new TimeOutTask(timeOut);
    		mTimeOutThread = new Thread(mTimeoutTask);
    		mTimeOutThread.setName(THREAD_NAME_TIMEOUT_TASK);
    		mTimeOutThread.start();
    	}

    	return ret;
    }
    /**
     * GPS LBS検索開始
     * @param context
     *          コンテキスト
     * @param mode
     *          検索モード
     */
    public boolean startGpsLocation(Context context, KankoLocationListener listener, int mode){
    	// The default GPS timeout is half the general one: 60000 / 2 = 30000 ms.
    	return startGpsLocation(context, listener, DEFAULT_TIMEOUT_MS/2, mode);
    }
    /**
     * GPS LBS検索開始
     * @param context
     *          コンテキスト
     * @param listener
     *          リスナー
     * @param timeOut
     *          タイムアウト時間 (単位: msec)
     * @param mode
     *          検索モード
     */
    public boolean startGpsLocation(Context context, KankoLocationListener listener, int timeOut, int mode){
    	boolean ret = false;
    	Location lastGpsLocation = null;

    	LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    	List<String> providers = locationManager.getProviders(true);
		if(providers.contains(LocationManager.GPS_PROVIDER) && mode == MODE_GPS){
			// Removes any earlier GPS registration so the listener is registered once, with the
			// new 3000 ms and 0 m parameters.
			locationManager.removeUpdates(mGpsListener);
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MARGIN_TIME*2, 0, mGpsListener);
    		lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		ret = true;
    		dbgPrint("start gps Location.");
    	}

    	setListener(listener);
		if (listener != null) {
			listener.OnGetLastKnownLocation(lastGpsLocation, null);
			if (lastGpsLocation != null) {
				dbgPrint("found last gps Location");
				dbgPrint(Double.toString(lastGpsLocation.getLongitude()));
				dbgPrint(Double.toString(lastGpsLocation.getLatitude()));
			}
		}

		// No stopTimeOut precedes this, so a thread started by an earlier call keeps sleeping
		// alongside the new one.
		if (ret && timeOut > 0) {
			mTimeoutTask = new TimeOutTask(timeOut);
			mTimeOutThread = new Thread(mTimeoutTask);
			mTimeOutThread.setName(THREAD_NAME_TIMEOUT_TASK);
			mTimeOutThread.start();
		}
    	return ret;
    }

    /**
     * LBS検索停止
     * @param context
     * 			コンテキスト
     */

    public void stopLocation(Context context){
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(mGpsListener);
        locationManager.removeUpdates(mNetworkListener);
        // Clearing the listener means a timeout thread that wakes before being interrupted finds
        // null and reports nothing.
        mListener = null;
        if(mTimeoutTask != null){
        	stopTimeOut();
        }
        dbgPrint("stop Network Location.");
    }
    /**
     * LBS検索 タイムアウト時間停止
     */
    public void stopTimeOut(){
    	// The isInterrupted check skips a thread already flagged. After interrupting, the field is
    	// cleared, so later calls do nothing until a new thread starts.
    	if(mTimeOutThread != null && !mTimeOutThread.isInterrupted()){
			mTimeOutThread.interrupt();
			mTimeOutThread = null;
		}
    }
    /**
     * KankoLocationListnerを設定する
     * @param l
     * 			リスナ
     */
    public void setListener(KankoLocationListener l){
    	mListener = l;
    }

    /**
     * デバッグ用プリント文出力
     * @param text
     * 				デバッグ用プリント文
     */
    public static void dbgPrint(String text){
    	if(ENABLE_DBG_PRINT){
    		Log.v("KankoLocation", text);
    	}
    }

    /**
     * LocationListener基本実装 (GPS、Network用)
     */
    private abstract class BaseListener implements LocationListener{
		/**
		 * Each callback runs the subclass hook first, then forwards to the current listener if one
		 * is set.
		 */
		@Override
		public void onLocationChanged(Location location) {
			locationChanged(location);
			if(mListener != null){
				mListener.OnLocationChangeCallback(location);
			}
			// Any fix from either provider ends the timeout, so OnLocationTimeoutCallback fires
			// only when no update arrived in time.
			stopTimeOut();
		}
		@Override
		public void onProviderDisabled(String provider) {
			providerDisabled(provider);
			if(mListener != null){
				mListener.OnProviderDisabledCallback(provider);
			}
		}
		@Override
		public void onProviderEnabled(String provider) {
			providerEnabled(provider);
			if(mListener != null){
				mListener.OnProviderEnabledCallback(provider);
			}
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			statusChanged(provider, status, extras);
			if(mListener != null){
				mListener.OnStatusChangedCallback(provider, status, extras);
			}
		}

		/**
		 * 位置諸報取得コールバック
		 * @param location
		 */
		protected abstract void locationChanged(Location location);

		/**
		 * LBS無効時コールバック
		 * @param provider
		 */
		protected abstract void providerDisabled(String provider);

		/**
		 * LBS無効からの復旧時コールバック
		 * @param provider
		 */
		protected abstract void providerEnabled(String provider);

		/**
		 * ステータス変更時コールバック
		 * @param provider
		 * @param status
		 * @param extras
		 */
		protected abstract void statusChanged(String provider, int status, Bundle extras);
	}
    /**
     * Gps用LocationListener
     */
    private class GpsListener extends BaseListener{
    	/**
    	 * The hooks only emit debug output, which stays off while ENABLE_DBG_PRINT is false.
    	 */
    	@Override
    	public void locationChanged(Location location){
    		dbgPrint("Gps locationChanged()");
    	}

    	@Override
    	public void providerDisabled(String provider){
    		 dbgPrint("Gps providerDisabled()");
    	}

    	@Override
    	public void providerEnabled(String provider){
    		dbgPrint("Gps providerEnabled()");
    	}

    	@Override
    	public void statusChanged(String provider, int status, Bundle extras){
    		dbgPrint("Gps statusChanged()");
    	}
    }

    /**
     * Network用LocationListener
     */
    private class NetworkListener extends BaseListener{
    	/**
    	 * As in GpsListener, the hooks only log, naming the network provider in debug output.
    	 */
    	@Override
    	public void locationChanged(Location location){
    		dbgPrint("Network locationChanged()");
    	}

    	@Override
    	public void providerDisabled(String provider){
    		dbgPrint("Network providerDisabled()");
    	}

    	@Override
    	public void providerEnabled(String provider){
    		dbgPrint("Network providerEnabled()");
    	}

    	@Override
    	public void statusChanged(String provider, int status, Bundle extras){
    		dbgPrint("Network statusChanged()");
    	}
    }

    /**
     * タイムアウトコールバック処理スレッド
     */
    private class TimeOutTask implements Runnable{
    	private long mTimeOut;
    	public TimeOutTask(long timeOut){
    		mTimeOut = timeOut;
    	}
		@Override
		public void run() {
			// An interrupt during the sleep ends the thread without a callback; this is how
			// stopTimeOut cancels the timeout.
			try {
				Thread.sleep(mTimeOut);
				// mListener is read once after waking, so the null check and the call use the same
				// reference even if stopLocation clears the field meanwhile.
				KankoLocationListener listener = mListener;
				if(listener != null){
					listener.OnLocationTimeoutCallback();
				}
			} catch (InterruptedException e) {
			}
		}
    }
}
