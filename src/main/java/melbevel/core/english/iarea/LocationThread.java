/*
 * Fetches the location either repeatedly on a background thread or once through an AsyncTask, both
 * by calling LocationExec.exec with the context saved by the constructor. The polling loop stores
 * each result in mResult, sets mIsAvailable from checkLbsResult, and sleeps mThreadSleepTime
 * milliseconds. stopThread clears mThread, and the loop ends at its next check. The context is
 * static, so the most recently constructed instance's context serves every instance and
 * getLocation. getApn and isSpmodeApn separately read the preferred APN from the telephony
 * provider.
 */
package melbevel.core.english.iarea;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpStatus;

public class LocationThread implements Runnable {


	private static final String PREFERRED_APN_URI = "content://telephony/carriers/preferapn";
	private static final Uri PREFERAPN_URI = Uri.parse(PREFERRED_APN_URI);
	private static final String SPMODE_APN = "spmode.ne.jp";

	/**
	 * Defaults to 10 s between polls; setUpdateTime replaces it in milliseconds, and the new value
	 * is read at the next sleep.
	 */
	private int mThreadSleepTime = 10000;
	private LbsResult mResult = null;
	/**
	 * Volatile so that run sees stopThread's null; the loop checks it only between polls, so
	 * stopping can take one whole request plus one sleep.
	 */
	private volatile Thread mThread = null;
	private boolean mIsAvailable = false;

	private int mDbgCounter;

	private static Context context;

	public LocationThread(Context pContext){
		context = pContext;
	}

	public void startThread() {
		mThread = new Thread( this);
		mThread.start();
		mIsAvailable = false;
	}

	public void stopThread() {
		mThread = null;
	}

	public void setUpdateTime( int pUpdateTime) {
		mThreadSleepTime = pUpdateTime;
	}

	public boolean isAvailable() {
		return mIsAvailable;
	}

	public static LbsResult getLocation(){
		LocationExec task = new LocationExec();
		return task.exec(context);
	}

	@Override
	public void run() {

		debugPrint( "DOCOMO-THREAD-START");

		while ( mThread != null) {

			LocationExec task = new LocationExec();
			mResult = task.exec(context);


			if ( checkLbsResult( mResult)) {

				mDbgCounter++;
				debugPrint( "counter [" + mDbgCounter + "]");
				debugPrint( "LAT=" + mResult.getLatitude() + ":LON=" + mResult.getLongitude());
				debugPrint( "Area=" + mResult.getAreaCode() + ":Name=" + mResult.getAreaName());
				debugPrint( "AdrC=" + mResult.getAdrCode() + ":Adr=" + mResult.getAdr());
				debugPrint( "Post=" + mResult.getPostCode() + ":Error=" + mResult.getErrorCode());
				debugPrint( "Message=" + mResult.getErrorMessage());

				mIsAvailable = true;

			} else {

				mIsAvailable = false;
				debugPrint( "failed docomo location");

			}

			try {

				Thread.sleep( mThreadSleepTime);

			} catch ( Exception ex) {

				// An interrupt only cuts the current sleep short; the loop keeps polling while
				// mThread is set.
				ex.printStackTrace();

			}


		}

		debugPrint( "DOCOMO-THREAD-STOP");

	}

	/**
	 * Success needs an empty error code or "200" together with result code "2000", the RESP_OK
	 * value; null fails. For example, a non-200 reply with error "503" fails, and so does a parsed
	 * reply with ResultCode 2001.
	 */
	private static boolean checkLbsResult(LbsResult checkResult) {
		boolean isLinkOk = false;

		if (checkResult != null) {

			if(checkResult.getErrorCode().length() == 0	|| checkResult.getErrorCode().equals(String.valueOf(HttpStatus.SC_OK) ) ){

				if ("2000".equals(checkResult.getResultCode())) {
					isLinkOk = true;
				}
			}

		}

		return isLinkOk;
	}

	public static String getApn(Context context) {

		String state = "";
		Cursor cursor = null;

		try {

			// Queries the preferred-APN row; a null cursor or zero rows leaves the empty string.
			cursor = context.getContentResolver().query(PREFERAPN_URI,
					null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					int colidx = cursor.getColumnIndex("apn");

					// Reads the apn column of the first row only.
					state = cursor.getString(colidx);

				} else {
					state = "";
				}

			} else {
				state = "";
			}

		} catch (SQLException e) {
			// An SQLException leaves state empty, so callers get "" just as for a missing row.
			Log.d("LocationThread#getApn()", e.getMessage());

		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return state;

	}

	public static boolean isSpmodeApn(Context context) {
		// True only for an exact, case-sensitive match with SPMODE_APN; an empty APN gives false.
		return getApn(context).equals(SPMODE_APN);
	}

	private void debugPrint( String pText){
	}

	public interface IareaLocationCallback {
		void cbOnPreExecute();

		void cbOnPostExecute(LbsResult pLbsResult);
	}

	/**
	 * Runs getLocation on a worker thread and reports to the callback on the UI thread before and
	 * after; the callback receives null when the request failed.
	 */
	public static class IareaLocationGetTask extends
		AsyncTask<Void, Void, LbsResult> {

		IareaLocationCallback mCallback;

		public IareaLocationGetTask( IareaLocationCallback pCallback) {
			mCallback = pCallback;
		}

		@Override
		protected void onPreExecute() {
			mCallback.cbOnPreExecute();
		}

		@Override
		protected LbsResult doInBackground( Void... pParams) {
			return LocationThread.getLocation();
		}

		@Override
		protected void onPostExecute(LbsResult pLbsResult) {
			mCallback.cbOnPostExecute(pLbsResult);
		}

		/**
		 * Lets the callback apply the polling loop's success test to the delivered result.
		 */
		public boolean isSuccess(LbsResult pLbsResult) {
			return (LocationThread.checkLbsResult(pLbsResult));
		}

	}

}
