/*
 * Buffers timestamped position samples and uploads them in batches through KankoCgi.probeUp. Each
 * storeData call may append a sample and then checks two limits: 100 buffered samples, or two
 * minutes since the last upload. Consecutive identical positions are dropped until the fifth
 * repeat. executeSendCgi joins the buffer into one string, issues the request, then empties the
 * buffer and restarts the timer; the response callback only logs the status.
 */
package melbevel.core.english.map;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.util.KankoCgi;

public class ProbeData {

	/**
	 * Two minutes in milliseconds (120000), compared against the time since mLastSendTime.
	 */
	public static final int REFERENCE_TIME = 2 * 60 * 1000;
	public static final int REFERENCE_NUMBER = 100;
	/**
	 * Of a run of repeats of the last stored position, repeats one to four are dropped and the
	 * fifth is stored, which resets the run.
	 */
	public static final int SAME_POSITION_BLOCK_NUMBER = 5;
	
	public static final String PROBE_DTYP = "14";
	public static final String PROBE_PTYP = "1";

	/**
	 * Pending samples in arrival order; emptied after each upload.
	 */
	private final List<Data> mDataList = new ArrayList<Data>();
	private Context mContext;
	/**
	 * Set in the constructor, so the first time-based upload can happen two minutes after
	 * construction.
	 */
	private long mLastSendTime;
	/**
	 * Number of consecutive repeats of the last stored position since a sample was last stored.
	 */
	private int mSamePosBlockCounter;
	
	private static class Data {
		public int mLon;
		public int mLat;
		
		public String mDate;
		
		public boolean isSamePosion(int lon, int lat) {
			
			return (mLon == lon && mLat == lat);
		}
	}
	
	public ProbeData(Context context) {
		
		mContext = context;
		
		mLastSendTime = System.currentTimeMillis();
	}
	
	public void storeData(int lat, int lon) {
		
		boolean isNeedStore = true;
		
		// An empty buffer always accepts the sample, so the first sample after an upload is never
		// dropped, even if it repeats the last sent position.
		if(!mDataList.isEmpty()) {
			
			Data data = mDataList.get(mDataList.size()-1);
			if(data.isSamePosion(lon, lat)) {
				
				++mSamePosBlockCounter;
				// Trace: the counter goes 1, 2, 3, 4 (dropped), then 5 reaches the limit and the
				// sample is stored.
				if(mSamePosBlockCounter<SAME_POSITION_BLOCK_NUMBER) {
					
					isNeedStore = false;
					
					debugPrint("debug", "Same Position. Block Count = " + mSamePosBlockCounter);
				} else {
					
					debugPrint("debug", "Same Position. But Stored");
				}
			}
		}
		
		if(isNeedStore) {
			
			Data data = new Data();
			data.mLon = lon;
			data.mLat = lat;
			
			// Timestamp with 14 digits, in the device's local time zone.
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmss");
			Calendar cal = Calendar.getInstance();
			
			data.mDate = sdf.format(cal.getTime());
			
			mDataList.add(data);
			
			mSamePosBlockCounter = 0;
			
			debugPrint("debug", String.format("store size = %d : lat = %d : lon = %d : date = %s",
											mDataList.size(), data.mLat, data.mLon, data.mDate));
		}
		
		// Both limits are checked even when this call dropped its sample, so a dropped repeat can
		// still trigger a time-based upload.
		if(mDataList.size()>=REFERENCE_NUMBER) {
			
			executeSendCgi();
			
			debugPrint("debug", "over reference number.");
		} else {
			
			long time = System.currentTimeMillis();
			if((time - mLastSendTime)>=REFERENCE_TIME) {
				
				executeSendCgi();
				
				debugPrint("debug", "over reference time.");
			}
		}
	}

	/**
	 * Callable directly to flush the buffer, and does nothing when it is empty. The payload is
	 * "lat:lon:timestamp" entries joined by commas, for example "100:200:<ts>,101:201:<ts>".
	 */
	public void executeSendCgi() {

		if(!mDataList.isEmpty()) {
			
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<mDataList.size(); ++i) {
				
				if(i>0) {
					sb.append(",");
				}

				Data data = mDataList.get(i);
				
				sb.append(data.mLat).append(":").append(data.mLon).append(":").append(data.mDate);
			}
			
			String sendData = sb.toString();
			
			KankoCgi cgi = new KankoCgi(mContext, new KankoCgi.KankoCgiListener() {
				
				@Override
				public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
					
					try {
						
						String status = header.getString("status");
						// Only "0000" is logged as success. A header without "status" throws
						// JSONException, which is caught here.
						if(status.equals("0000")) {
							
							debugPrint("debug", "success to send Probe.");
						} else {
							
							debugPrint("debug", "failed to send Probe.");
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			});
			
			cgi.probeUp(sendData, PROBE_DTYP, PROBE_PTYP);
			
			// Cleared whatever the response is, so samples from a failed upload are not sent
			// again.
			mDataList.clear();
			
			mLastSendTime = System.currentTimeMillis();

			debugPrint("debug", "send probe Up Cgi");
		}
	}
	
	/**
	 * Empty body, so every debug message in this class is discarded.
	 */
	private void debugPrint(String tagStr, final String str) {
	}
}
