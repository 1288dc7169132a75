/*
 * Holds one point as an ID with integer latitude and longitude. The LVL_ constants are level
 * values from 1 to 7, and LAT and LON are the JSON keys for the coordinates.
 */
package melbevel.core.english.model;

/**
 * 座標情報
 */
public class Coordinate {
	/**
	 * The level values 1 to 4, 6 and 7 are declared here. Value 5 is LVL_ALL, declared further
	 * down.
	 */
	public static final int LVL_PREF_CITY_OOAZA = 1;
	public static final int LVL_CITY_OOAZA = 2;
	public static final int LVL_OOAZA = 3;
	/** LVL=4*/
	final public static int LVL_PREF_CITY_OOAZA_AZA_GAIKU = 4;
	final public static int LVL_PREF = 6;
	final public static int LVL_CITY_OOAZA_AZA_GAIKU = 7;
	
	/** ID */
	private String mId = "";

	/** 緯度 */
	private int mLat;
	/** 経度 */
	private int mLon;

	public static final String LAT ="lttd";
	public static final String LON ="lgtd";

	/**
	 * LVL_ALL is 5. It fills the gap between LVL_PREF_CITY_OOAZA_AZA_GAIKU (4) and LVL_PREF (6).
	 */
	final public static int LVL_ALL  = 5;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public int getLat() {
		return mLat;
	}

	public void setLat(int lat) {
		this.mLat = lat;
	}

	public int getLon() {
		return mLon;
	}

	public void setLon(int lon) {
		this.mLon = lon;
	}

}
