/*
 * Carries the server's update-control data: an app version, a top flag, a badge flag, and one date
 * for each of several data kinds. Each value is read and written through plain accessors. The
 * string constants name JSON keys. The `GET_` constants are bits for the `get_flg` parameter,
 * combined with OR and tested with AND. All `Date` fields are null and both booleans are false
 * until set, and the class does no parsing of its own.
 */
package melbevel.core.english.model;

import java.util.Date;

/*更新情報のJSONデータを保持するクラス*/
public class Update {

	//Jsonが保持するタグ名をUpdateクラスで定数化
	public static final String LASTUPDATE = "lastupdate";
	public static final String CONTROL_INFO = "control_info";
	public static final String VERSION_INFO = "version_info";

	/**
	 * サーバ検索対象をコントロールするパラメータ。
	 */
	public static final String TOP_UPD_FLG = "top_upd_flg";

	/**
	 * サーバ検索対象をコントロールするパラメータ。
	 * 取得して欲しい情報をビットフラグで表現する。
	 */
	public static final String GET_FLG = "get_flg";

	/**
	 * GET_FLGの各ビットが意味する値。
	 * 複数の組み合わせを指定する際はORを使用すること。
	 * ex.)(GET_MY_TOUR | GET_MY_BADGE | ...)
	 */
	public static final int GET_MY_TOUR = 0x01;
	/**
	 * Each constant is a distinct single bit, so combinations never collide. For example,
	 * `GET_MY_TOUR | GET_MY_PHOTO` is 0x01 | 0x08 = 0x09. A received flag value f includes photos
	 * when (f & `GET_MY_PHOTO`) != 0.
	 */
	public static final int GET_MY_BADGE = 0x02;
	public static final int GET_MY_COLLECTION = 0x04;
	public static final int GET_MY_PHOTO = 0x08;
	public static final int GET_CLUSTER_AREA = 0x10;
	public static final int GET_CLUSTER_TOD = 0x20;
	public static final int GET_GENRE_PHOTO = 0x40;
	public static final int GET_GENRE_LAYER = 0x80;
	/**
	 * Equals the OR of all eight bits above, 0x01 through 0x80, so it requests every kind at once.
	 * A bit added above 0x80 would not be covered by this value.
	 */
	public static final int GET_ALL = 0xFF;

	//各データの最終更新日時のタグ名
	public static final String GENRE_LAYER_LASTUPDATE = "genre_layer_lastupdate";
	/**
	 * These are key names only; nothing in this class reads them or maps them to the `Date` fields
	 * below.
	 */
	public static final String GENRE_PHOTO_LASTUPDATE = "genre_photo_lastupdate";
	public static final String CLUSTER_TOD_LASTUPDATE = "cluster_tod_lastupdate";
	public static final String CLUSTER_AREA_LASTUPDATE = "cluster_area_lastupdate";
	public static final String BADGE_ICON_LASTUPDATE = "badge_icon_lastupdate";
	public static final String MY_PHOTO_LASTUPDATE = "my_photo_lastupdate";
	public static final String MY_COLLECTION_LASTUPDATE = "my_collection_lastupdate";
	public static final String MY_BADGE_LASTUPDATE = "my_badge_lastupdate";
	public static final String MY_TOUR_LASTUPDATE = "my_tour_lastupdate";

	/**
	 * Starts as an empty string, unlike the `Date` fields, which start as null.
	 */
	private String mAppVersion = "";
	
	public static final String POI_SEARCH_LVL = "poi_search_lvl";
	public static final String MARKER_SEARCH_LVL = "marker_search_lvl";
	public static final String FREE_PERIOD = "free_period";
	/**
	 * False until `setTop` runs. Its getter is named `getTop` rather than `isTop`.
	 */
	private boolean mTop;
	/** ジャンル許可情報チェック条件 */
	private Date mGenreLayer;
	/** ジャンル定義テーブルチェック条件 */
	private Date mGenrePhoto;
	/** 都道府県クラスタ処理用画像情報チェック条件 */
	private Date mClusterPrecture;
	/** エリアクラスタ処理用画像情報チェック条件 */
	private Date mClusterArea;
	/** 実績バッジ処理済みチェック条件 */
	private boolean mBadgeIconClear;
	/** マイフォト情報チェック条件 */
	private Date mMyPhoto;
	/** マイコレクション情報チェック条件 */
	private Date mMyCollection;
	/** マイバッジ情報チェック条件 */
	private Date mMyBadge;
	/** マイツアー情報チェック条件 */
	private Date mMyTour;

	
	public String getAppVersion() {
		return mAppVersion;
	}
	
	public void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}
	
	public boolean getTop() {
		return  mTop;
	}
	
	
	public void setTop(boolean top) {
		mTop  = top  ;
	}

	public Date  getGenreLayer() {
		return  mGenreLayer;
	}
	
	
	public void setGenreLayer(Date genreLayer) {
		mGenreLayer  = genreLayer  ;
	}
	
	public Date  getGenrePhoto() {
		return  mGenrePhoto;
	}
	
	
	public void setGenrePhoto(Date genrePhoto) {
		mGenrePhoto  = genrePhoto  ;
	}
	
	public Date  getClusterPrecture() {
		return  mClusterPrecture;
	}
	
	
	public void setClusterPrecture(Date clusterPrecture) {
		mClusterPrecture  = clusterPrecture  ;
	}
	
	public Date  getClusterArea() {
		return  mClusterArea;
	}
	
	
	public void setClusterArea(Date clusterArea) {
		mClusterArea  = clusterArea  ;
	}
	
	/**
	 * This check condition is a boolean rather than a date, unlike the others, and it stays false
	 * until set.
	 */
	public boolean getBadgeIconClear() {
		return  mBadgeIconClear;
	}
	
	
	public void setBadgeIconClear(boolean badgeIconClear) {
		mBadgeIconClear  = badgeIconClear  ;
	}
	
	public Date  getMyPhoto() {
		return  mMyPhoto;
	}
	
	
	public void setMyPhoto(Date myPhoto) {
		mMyPhoto  = myPhoto  ;
	}
	
	public Date  getMyCollection() {
		return  mMyCollection;
	}
	
	
	public void setMyCollection(Date myCollection) {
		mMyCollection  = myCollection  ;
	}
	
	public Date  getMyBadge() {
		return  mMyBadge;
	}
	
	
	public void setMyBadge(Date myBadge) {
		mMyBadge = myBadge  ;
	}
	
	public Date  getMyTour() {
		return  mMyTour;
	}
	
	
	public void setMyTour(Date myTour) {
		mMyTour  = myTour  ;
	}
	
}
