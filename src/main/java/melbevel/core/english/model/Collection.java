/*
 * Models one collection of points. It holds descriptive text, image IDs and URLs, a detail type,
 * participant and clear counts, a try status, and lists of Resort and Gourmet entries. It
 * implements Cluster, which gives it the jump-camera key constants, and Registerable. Most methods
 * only store and return fields. getRepresentativePoi searches the resort list by the stored
 * representative ID, and getCheckNum, getResortsNum and getGourmetsNum compute counts from the
 * lists. Those lists must therefore be set before any of these methods is called.
 */
package melbevel.core.english.model;

import java.util.Date;
import java.util.List;

/**
 * コレクション情報
 */
public class Collection implements Cluster, Registerable {
	/** エリアID返却値 JSONでの要素名 */
	public static final String ID = "collection_id";
	/**
	 * 削除されたコレクションを表すID
	 * */
	public static final String ID_DELETED = "-";
	/** エリア名 */
	public static final String NAME = "collection_name";
	/** カテゴリID */
	public static final String CATEGORY_ID = "category_id";
	/** カテゴリ名 */
	public static final String CATEGORY_NAME = "category_name";
	/** エリア紹介コメント */
	public static final String COMMENTARY = "commentary";
	/** エリア紹介記事 */
	public static final String INTRODUCTION = "introduction";
	/** 代表画像ID */
	public static final String PHOTO_ID = "photo_id";
	/** 代表画像URL */
	public static final String PHOTO_URL = "photo_url";
	/** エリア建物画トリミングアイコンURL */
	public static final String DOCIMG_URL = "docimg_url";
	/** エリア建物画ID */
	public static final String DOCIMG_ID = "docimg_id";
	/**
	 * These are JSON keys for the implant URL, the detail type and the map URL. They pair with the
	 * mImplantUrl, mDetailType and mMapUrl fields.
	 */
	public static final String IMPLANT_URL = "implant_url";
	public static final String DETAIL_TYPE = "detail_type";
	public static final String MAP_URL = "map_url";
	/** エリア参加人数 */
	public static final String PARITICI_NUM = "partici_num";
	/** エリア完了数 */
	public static final String COMPLETE_NUM = "complete_num";
	/**コレクションタブ名*/
	public static final String POI_LIST_TITLE = "poi_list_title";
	/**代表POIID*/
	public static final String REP_POI_ID = "rep_poi_id";
	/**コレクション単位ＴＯイメージ*/
	public static final String WEBTO_URL ="webto_url";
	
	/**
	 * These are the detail type values. mDetailType starts at DETAIL_NORMAL_AREA_GUIDE (0), so a
	 * collection whose type was never set reads as the normal kind.
	 */
	public static final int DETAIL_NORMAL_AREA_GUIDE = 0;
	public static final int DETAIL_OTHER = 1;
	/** コレクション未挑戦 */
	public static final int NOT_TRY = 0;
	/** コレクション挑戦中 */
	public static final int TRY_IN_PROGRESS = 1;
	/** コレクションクリア */
	public static final int TRY_CLEARED = 2;
	/** バッジ獲得数 */
	public static final String BADGE_COUNT = "badge_cnt";
	/** グルタビデータタブ名 */
	public static final String GTABI_LIST_TITLE = "gtabi_list_title";
	/** バッジステータス */
	public static final String BADGE_STS = "badge_sts";
	
	/**POI数*/
	public static final String POI_COUNT = "poi_cnt";
	/**POIデータ*/
	public static final String POI_DATA = "poi_data";
	/**グルタビデータ総数*/
	public static final String GTABI_CNT = "gtabi_cnt";
	/**グルタビオブジェクト*/
	public static final String GTABI_DATA = "gtabi_data";
	
	/**
	 * This is a fixed limit of 20. The class never checks it itself, so any enforcement happens in
	 * the code that reads it.
	 */
	public static final int COLLECTION_REGIST_MAX = 20;

	/** コレクションID */
	private String mId = "";
	/** コレクション名 */
	private String mName = "";
	/** コレクションカテゴリID */
	private String mCategoryId = "";
	/** コレクションカテゴリ名 */
	private String mCategoryName = "";
	/** コレクションコメント */
	private String mDescription = "";
	/** コレクションコメント */
	private String mCommentary = "";
	/** コレクション代表画像ID */
	private String mRepresentativePhotoId = "";
	/** コレクション代表画像URL */
	private String mRepresentativePhotoUrl = "";
	/** コレクション建物画ID */
	private String mDocumentImageId = "";
	/** コレクション建物画トリミングアイコンURL */
	private String mDocumentImageUrl = "";
	/**インプラントURL*/
	private String mImplantUrl = "";
	/** コレクション詳細タイプ */
	private int mDetailType = DETAIL_NORMAL_AREA_GUIDE;
	/** コレクションMAP画像URL */
	private String mMapUrl = "";
	/** コレクション代表アイコンURL */
	private String mRepresentativeIconUrl = "";
	/** 参加人数 */
	private int mTryNum;
	/** コレクション完了数 */
	private int mClearNum;
	/** コレクションステータス */
	private int mTryStatus;
	/** ポイントリスト */
	private List<Resort> mResorts;
	/** POI リストタイトル */
	private String mPoiListTitle;
	/** グルタビリストタイトル */
	private String mGtabiListTitle;
	/** 代表POIID */
	private String mRepresentativePoiId;
	/** グルタビリスト */
	private List<Gourmet> mGourmets;
	/** グルタビ数 */
	private int mGourmetsCnt;
	/** Dev Id */
	private String mDid="";
	/**
	 * This string starts as "" and changes only through setVal01.
	 */
	private String mVal01="";
	/** 登録時刻 */
	private Date mRegistDate;
	/** 更新時刻 */
	private Date mUpdateDate;
	/** コレクション単位Tインプラント URL*/
	private String mRepresentativeWebtoUrl = "";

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

	public String getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(String mCategoryId) {
		this.mCategoryId = mCategoryId;
	}

	public String getCategoryName() {
		return mCategoryName;
	}

	public void setCategoryName(String mCollectionCategoryName) {
		this.mCategoryName = mCollectionCategoryName;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getCommentary() {
		return mCommentary;
	}

	public void setCommentary(String mCommentary) {
		this.mCommentary = mCommentary;
	}

	public String getRepresentativePhotoId() {
		return mRepresentativePhotoId;
	}

	public void setRepresentativePhotoId(String mRepresentativePhotoId) {
		this.mRepresentativePhotoId = mRepresentativePhotoId;
	}

	public String getRepresentativePhotoUrl() {
		return mRepresentativePhotoUrl;
	}

	public void setRepresentativePhotoUrl(String mRepresentativePhotoUrl) {
		this.mRepresentativePhotoUrl = mRepresentativePhotoUrl;
	}

	public String getDocumentImageId() {
		return mDocumentImageId;
	}

	public void setDocumentImageId(String mDocumentImageId) {
		this.mDocumentImageId = mDocumentImageId;
	}

	public String getDocumentImageUrl() {
		return mDocumentImageUrl;
	}

	public void setDocumentImageUrl(String mDocumentImageUrl) {
		this.mDocumentImageUrl = mDocumentImageUrl;
	}

	public void setImplantUrl(String implantUrl){
		this.mImplantUrl = implantUrl;
	}
	
	public String getImplantUrl(){
		return this.mImplantUrl;
	}
	
	public void setDetailType(int detailType){
		this.mDetailType = detailType;
	}
	
	public int getDetailType(){
		return this.mDetailType;
	}
	
	public void setMapUrl(String mapUrl){
		this.mMapUrl = mapUrl;
	}
	
	public String getMapUrl(){
		return this.mMapUrl;
	}

	public String getRepresentativeIconUrl() {
		return mRepresentativeIconUrl;
	}

	public void setRepresentativeIconUrl(String mRepresentativeIconUrl) {
		this.mRepresentativeIconUrl = mRepresentativeIconUrl;
	}

	public int getTryNum() {
		return mTryNum;
	}

	public void setTryNum(int mTryNum) {
		this.mTryNum = mTryNum;
	}

	public int getClearNum() {
		return mClearNum;
	}

	public void setClearNum(int mClearNum) {
		this.mClearNum = mClearNum;
	}

	public int getTryStatus() {
		return mTryStatus;
	}

	public void setTryStatus(int mTryStatus) {
		this.mTryStatus = mTryStatus;
	}
	
	/**
	 * mRepresentativePoiId has no initializer, so it is null until this setter runs. The same
	 * holds for both list titles. This differs from the "" default of most other string fields.
	 */
	public void setRepresentativePoiId(String mPoiId) {
		this.mRepresentativePoiId = mPoiId;
	}
	
	public String getRepresentativePoiId() {
		return mRepresentativePoiId;
	}

	/**
	 * Walks the resort list in order and returns the first Resort whose ID equals the stored
	 * representative ID. For example, with resorts "a", "b", "c" and a representative ID of "b",
	 * it returns the second entry. The result is null when the list is null, when nothing matches,
	 * or when the representative ID is null, because equals(null) is false. A resort whose ID is
	 * null throws a NullPointerException.
	 */
	public Resort getRepresentativePoi() {
		List<Resort> poiList = getResorts();
		if (poiList != null) {
			String repPoiId = getRepresentativePoiId();
			for (Resort poi : poiList) {
				if (poi.getId().equals(repPoiId)) {
					return poi;
				}
			}
		}
		return null;
	}

	public void setPoiListTitle(String title) {
		this.mPoiListTitle = title;
	}

	public String getPoiListTitle() {
		return mPoiListTitle;
	}

	public List<Resort> getResorts() {
		return mResorts;
	}

	public void setResorts(List<Resort> mResorts) {
		this.mResorts = mResorts;
	}

	/**
	 * Returns the size of the stored list directly. If setResorts was never called, the null list
	 * throws a NullPointerException.
	 */
	public int getResortsNum (){
		return mResorts.size();
	}
	
	/**
	 * This count is stored separately from mGourmets and is not derived from it, so it can differ
	 * from getGourmetsNum().
	 */
	public void setGourmetsCnt(int gourmetsCnt) {
		this.mGourmetsCnt = gourmetsCnt;
	}
	
	public int getGourmetsCnt() {
		return mGourmetsCnt;
	}
	
	public List<Gourmet> getGourmets() {
		return mGourmets;
	}

	public void setGtabiListTitle(String title) {
		this.mGtabiListTitle = title;
	}

	public String getGtabiListTitle() {
		return mGtabiListTitle;
	}

	public void setGourmets(List<Gourmet> mGourmets) {
		this.mGourmets = mGourmets;
	}
	
	/**
	 * Like getResortsNum, this throws a NullPointerException when no gourmet list has been set.
	 */
	public int getGourmetsNum (){
		return mGourmets.size();
	}

	/**
	 * Counts the resorts that report isChecked(). For example, three resorts with two checked give
	 * 2, and an empty list gives 0. A null resort list throws a NullPointerException when the loop
	 * starts.
	 */
	public int getCheckNum() {
		int count = 0;
		for (Resort rs : getResorts()) {
			if (rs.isChecked()) {
				count++;
			}
		}
		return count;
	}

	public String getDid() {
		return this.mDid;
	}

	public void setDid(String mDid) {
		this.mDid = mDid;
	}

	public String getVal01() {
		return this.mVal01;
	}

	public void setVal01(String mVal01) {
		this.mVal01 = mVal01;
	}

	public Date getRegistDate() {
		return mRegistDate;
	}

	public void setRegistDate(Date mRegistDate) {
		this.mRegistDate = mRegistDate;
	}

	public Date getUpdateDate() {
		return mUpdateDate;
	}

	public void setUpdateDate(Date mUpdateDate) {
		this.mUpdateDate = mUpdateDate;
	}

	public String getRepresentativeWebtoUrl() {
		return mRepresentativeWebtoUrl;
	}

	public void setRepresentativeWebtoUrl(String mRepresentativeWebtoUrl) {
		this.mRepresentativeWebtoUrl = mRepresentativeWebtoUrl;
	}
}
