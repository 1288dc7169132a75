/*
 * Holds one saved tour: its id, name, total travel time, registration date, navigation type and a
 * list of Route points. Implementing Registerable adds only shared JSON tag constants and no
 * methods.
 */
package melbevel.core.english.model;

import java.util.Date;
import java.util.List;

/**
 * ツアーを保持するクラスです。
 * 
 */
public class Tour implements Registerable{
	/** ツアーJSONタグ：地点データ */
	public static final String POINT_DATA = "point_data";
	/** ツアーJSONタグ：ツアー名 */
	public static final String TOUR_NAME = "tour_name";
	/** ツアーJSONタグ：総旅行時間 */
	public static final String TOTAL_TIME = "total_time";
	/** ツアーJSONタグ：登録日 */
	public static final String DATE = "date";
	/** ツアーJSONタグ：ナビタイプ */
	public static final String NAVITYPE = "navitype";
	
	private String mId = "";
	private String mTourName = "";
	private int mTotalTime;
	/**
	 * Null until setPoints runs, and kept by reference as given.
	 */
	private List<Route> mPoints;
	private Date mRegistDate;
	/**
	 * Has no initializer, so getNaviType returns null until set, while the id and the name start
	 * as empty strings and the date stays null.
	 */
	private String mNaviType;
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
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
	
	public Date getRegistDate() {
		return mRegistDate;
	}
	
	public void setRegistDate(Date date) {
		mRegistDate = date;
	}

	public List<Route> getPoints() {
		return mPoints;
	}

	public void setPoints(List<Route> points) {
		mPoints = points;
	}
	
	public String getNaviType() {
		return mNaviType;
	}

	public void setNaviType(String mNaviType) {
		this.mNaviType = mNaviType;
	}
}
