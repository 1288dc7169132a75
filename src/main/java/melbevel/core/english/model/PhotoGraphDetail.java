/*
 * Holds one shooting location's spot id and name, an integer latitude and longitude, and a linked
 * ModernPhoto, with JSON tag constants for the id and the name. The strings start empty, the
 * coordinates start at 0, and the photo stays null until set.
 */
package melbevel.core.english.model;

/**
 * 撮影地と撮影場所の詳細を書きに利用するクラスです。
 * 
 * 
 */
public class PhotoGraphDetail  {
	 /** 現代写真JSONタグ：撮影地と撮影場所の詳細 */
	public static final String POI_DETAIL = "poi_detail";
	
	/** 撮影場所詳細JSONタグ：スポットID*/
	public static final String POI_ID = "poi_id";
	/** 撮影場所詳細JSONタグ：スポット名*/
	public static final String POI_NAME = "poi_name";
	
	private String mPoiId = "";
	private String mPoiName = "";
	/**
	 * Stored as int with no conversion here; the scale is whatever the caller supplies.
	 */
	private int mLat;
	private int mLon;
	private ModernPhoto mModernPhoto;
	
	
	public ModernPhoto getModernPhoto() {
		return mModernPhoto;
	}
	
	public void setModernPhoto(ModernPhoto photo) {
		this.mModernPhoto = photo;
	}
	
	public String getPoiId() {
		return mPoiId;
	}
	
	public void setPoiId(String id) {
		mPoiId = id;
	}
	
	public String getPoiName() {
		return mPoiName;
	}
	
	public void setPoiName(String id) {
		mPoiName = id;
	}
	
	public int getLat() {
			return mLat;
	}
	
	public void setLat(int lat) {
		mLat = lat;
}
	
	public int getLon() {
		return mLon;
}
	
	public void setLon(int lon) {
	mLon = lon;
}
    
    
}
