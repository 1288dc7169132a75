/*
 * Holds one row of a collection list: an ID, name, introduction, photo ID, thumbnail URI and
 * device ID, plus a POI count and a check-in count. It implements Registerable. String fields
 * default to "" and the counts to 0. Constants supply JSON keys, a prefecture code used for the
 * personal page, and a limit of 20.
 */
package melbevel.core.english.model;

/**
 * コレクションリスト
 */
public class CollectionList implements Registerable {
	/** コレクションID */
	public static final String COLLECTION_ID = "collection_id";
	/** コレクション名 */
	public static final String COLLECTION_NAME = "collection_name";
	/** コレクション説明 */
	public static final String INTRODUCTION = "introduction";
	/** コレクション代表画像ID */
	public static final String PHOTO_ID = "photo_id";
	/** コレクション代表画像URL */
	public static final String PHOTO_URL = "photo_url";
	/** 都道府県番号 */
	public static final String PREF_CODE = "pref_code";
	/** 都道府県名 */
	public static final String PREF_NAME = "pref_name";
	/** コレクション数 */
	public static final String COLLECTION_CNT = "collection_cnt";
	/** コレクションデータ */
	public static final String COLLECTION_DATA = "collection_data";

	/** マイページ用都道府県コード */
	public static final String PREF_MY_PAGE = "99";
	
	/**
	 * This is a fixed limit of 20. The class never checks it itself, so any enforcement happens in
	 * the code that reads this constant.
	 */
	public static final int MAX_REGIST_COUNT = 20;


	/** コレクションID */
	private String mId = "";
	/** コレクション名 */
	private String mName = "";
	/** コレクション説明 */
	private String mIntroduction = "";
	/** コレクション代表画像ID */
	private String mPhotoId = "";
	/** コレクション代表画像URL */
	private String mThumbnailUri = "";
	/** Dev Id */
	private String mDid="";
	/** POI数 */
	private int poiCount;
	/** チェックイン数 */
	private int checkInCount;

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getIntroduction() {
		return mIntroduction;
	}

	public void setIntroduction(String mIntroduction) {
		this.mIntroduction = mIntroduction;
	}

	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String mPhotoId) {
		this.mPhotoId = mPhotoId;
	}

	public String getThumbnailUri() {
		return mThumbnailUri;
	}

	public void setThumbnailUri(String mThumbnailUri) {
		this.mThumbnailUri = mThumbnailUri;
	}

	public String getDid() {
		return this.mDid;
	}

	public void setDid(String mDid) {
		this.mDid = mDid;
	}

	/**
	 * The POI count and the check-in count are stored independently. Nothing here keeps
	 * checkInCount at or below poiCount.
	 */
	public int getPoiCount() {
		return poiCount;
	}

	public void setPoiCount(int poiCount) {
		this.poiCount = poiCount;
	}

	public int getCheckInCount() {
		return checkInCount;
	}

	public void setCheckInCount(int checkInCount) {
		this.checkInCount = checkInCount;
	}

}
