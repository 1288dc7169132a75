/*
 * Holds one row of a tour list: ID, name, total time, spot count, registration date, photo data
 * and navitype, each set and read through plain accessors. `SPOT_CNT` names the JSON key for the
 * spot count, but this class does no parsing.
 */
package melbevel.core.english.model;

import java.util.Date;

public class TourListItem {

	public static final String SPOT_CNT = "spot_cnt";
	
	private String mDid = "", mTourName = "";
	/**
	 * Total time is an int here, while `TourDetail` keeps it as a string. Both ints default to 0.
	 */
	private int mTotalTime, mSpotCount;
	private Date mRegistDate;
	/**
	 * The photo fields start as empty strings, but the navitype starts as null until `setNavitype`
	 * runs. The registration date likewise stays null until it is set.
	 */
	private String mPhotoId = "", mPhotoUrl = "", mNavitype;
	
	public String getDid() {
		return mDid;
	}
	
	public void setDid(String did) {
		mDid = did;
	}
	
	public String getTourName() {
		return mTourName;
	}
	
	public void setTourName(String tourName) {
		mTourName = tourName;
	}
	
	public int getTotalTime() {
		return mTotalTime;
	}
	
	public void setTotalTime(int totalTime) {
		mTotalTime = totalTime;
	}
	
	public int getSpotCount() {
		return mSpotCount;
	}
	
	public void setSpotCount(int spotCount) {
		mSpotCount = spotCount;
	}
	
	public Date getRegistDate() {
		return mRegistDate;
	}
	
	/**
	 * Navitypeを取得します。
	 * 
	 * @return Navitype
	 */
	public String getNavitype() {
		return mNavitype;
	}
	
	/**
	 * Navitypeを設定します。
	 * 
	 * @param navitype Navitype
	 */
	public void setNavitype(String navitype) {
		mNavitype = navitype;
	}
	
	public void setRegistDate(Date date) {
		mRegistDate = date;
	}
	
	public String getPhotoId() {
		return mPhotoId;
	}
	
	public void setPhotoId(String photoId) {
		mPhotoId = photoId;
	}
	
	public String getPhotoUrl() {
		return mPhotoUrl;
	}
	
	public void setPhotoUrl(String photoUrl) {
		mPhotoUrl = photoUrl;
	}
}
