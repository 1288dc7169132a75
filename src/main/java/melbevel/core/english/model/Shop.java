/*
 * Extends Kanko with the fields of a shop marker: phone, address, access, shop URL, representative
 * photo id and URL, a coordinate, a pin type and a table of extra info. It also carries a related
 * list of Gourmet entries with a count and a title. Public constants name the JSON tags for these
 * values. Every field has a plain getter and setter with no validation.
 */
package melbevel.core.english.model;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 店舗マーカーとして表示されるマーカーの情報を保持します。
 * 
 */
public class Shop extends Kanko {
	/** 店舗JSONタグ：代表写真ID */
	public static final String PHOTO_ID = "photo_id";
	/** 店舗JSONタグ：代表写真URL */
	public static final String PHOTO_URL = "photo_url";
	public static final String GTABI_DATA = "gtabi_data";
	public static final String GTABI_CNT = "gtabi_cnt";
	public static final String SHOP_CNT = "shop_cnt";
	public static final String GTABI_LIST_TITLE = "gtabi_list_title";
	public static final String SHOP_DATA = "shop_data";
	public static final String SHOP_URL = "shop_url";
	public static final String TEL = "tel";
	public static final String ACCESS = "access";
	public static final String ADDRESS = "address";
	public static final String ITEM_NAME = "name";
	public static final String	ITEM_VALUE = "value";
	public static final String	TABLE_INFO = "table_info";
	
	public final static int PAGE_COUNT = 100;
	/**地図・写真一覧非対応要素*/
	private LinkedHashMap<String,String> mTableInfo;
	/**
	 * The representative photo id and URL are separate strings and are never checked against each
	 * other.
	 */
	private String mRepresentativePhotoId = "";
	private String mRepresentativePhotoUrl = "";
	private String mTel = "";
	private String mAddress = "";
	private String mShopUrl = "";
	private String mGtabiListTitle = "";
	/**
	 * Unlike the other String fields this has no initializer, so getAccess returns null until
	 * setAccess runs.
	 */
	private String mAccess;
	private Coordinate mCoordinate;
	/**
	 * Stored separately from the list; setGtabiList does not update it, so the count and the list
	 * size can differ unless callers set both.
	 */
	private int mGtabiCnt;
	private int mPinType;
	/**
	 * Null until setGtabiList runs, and kept by reference as given.
	 */
	private List<Gourmet> mGtabiList;
	
	public Coordinate getCoordinate() {
		return mCoordinate;
	}
	
	public void setCoordinate(Coordinate coordinate) {
		mCoordinate = coordinate;
	}
	
	public String getRepresentativePhotoId() {
		return mRepresentativePhotoId;
	}
	
	public void setRepresentativePhotoId(String representativePhotoId) {
		mRepresentativePhotoId = representativePhotoId;
	}
	
	public String getTel() {
		return mTel;
	}
	
	public void setTel(String tel) {
		mTel = tel;
	}
	
	public void setShopUrl(String shopUrl) {
		mShopUrl = shopUrl;
	}
	
	public String getShopUrl() {
		return mShopUrl;
	}
	public String getAddress() {
		return mAddress;
	}
	
	public void setAddress(String address) {
		this.mAddress = address;
	}
	
	public void setRepresentativePhotoUrl(String representativePhotoUrl) {
		this.mRepresentativePhotoUrl = representativePhotoUrl;
	}
	
	public String getRepresentativePhotoUrl() {
		return mRepresentativePhotoUrl;
	}
	
	/**地図・写真一覧非対応要素*/
	public void setTableInfo(LinkedHashMap<String,String> tableInfo) {
		this.mTableInfo = tableInfo;
	}
	
	public LinkedHashMap<String,String> getTableInfo() {
		return mTableInfo;
	}
	
	public void setGtabiCnt(int gtabiCnt) {
		mGtabiCnt = gtabiCnt;
	}
	
	public int getGtabiCnt() {
		return mGtabiCnt;
	}
	
	public void setGtabiListTitle(String gtabiListTitle) {
		mGtabiListTitle = gtabiListTitle;
	}
	public String getGtabiListTitle() {
		return mGtabiListTitle;
	}
	
	public void setGtabiList(List<Gourmet> gtabiList) {
		mGtabiList = gtabiList;
	}
	public List<Gourmet> getGtabiList() {
		return mGtabiList;
	}
	
	public void setAccess(String access) {
		mAccess = access;
	}
	public String getAccess() {
		return mAccess;
	}
	
	public void setPinType(int type) {
		mPinType = type;
	}
	public int getPinType() {
		return mPinType;
	}
	
}
