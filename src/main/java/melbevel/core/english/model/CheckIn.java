/*
 * Carries one check-in record: the device ID, the visited resort's ID and its Resort object, the
 * Collection it belongs to, a result image ID and URL, a comment, a result status and the check-in
 * time. It implements Registerable. String fields default to "", while the Resort, the Collection
 * and the time stay null until they are set. Public constants supply JSON keys, status values and
 * comment length limits.
 */
package melbevel.core.english.model;

import java.util.Date;

/**
 * チェックイン(最新)情報
 */
public class CheckIn implements Registerable {
	/** チェックイン(最新)経過ＵＲＬで使われているプロパティ */
	public static final String RESULT_IMAGE_URL = "result_img_url";
	/** 結果画像ID */
	public final static String RESULT_IMAGE_ID = "result_img_id";
	/** 中心住所 */
	public static final String CENTER_ADDRESS = "center_add";
	/** コレクションID */
	public static final String COLLECTION_ID = "area_cd";
	/**コレクション名*/
	public static final String COLLECTION_NAME = "area_name";
	/** チェックイン状況 */
	public static final String STATUS = "status";
	/** 解説・コメント最大文字数:外部共有用 */
	public static final int SHARED_EXTERNAL_COMMENT_LENGTH_MAX = 140;
	/** 解説・コメント最大文字数:APIログ用 */
	public static final int LOG_COMMENT_LENGTH_MAX = 200;
	
	/**
	 * The status values run 0 to 2. An int field starts at 0, so resultStatus equals STS_NORMAL
	 * until setResultStatus is called.
	 */
	public static final int STS_NORMAL     = 0;
	
	/**新着バッジ表示*/
	public static final int STS_BADGE_NEW   = 1;
	/** チェックイン回収率100%ステータス */
	public static final int STS_AREA_COMPLETE = 2;
	
	/** デバイスID */
	private String mDid = "";
	/** 結果画像ID */
	private String resultImgId = "";
	/** 結果画像URL */
	private String resultImgUrl = "";
	/** コメント */
	private String mComment = "";
	/** 訪問先ポイントID */
	private String mResortId = "";
	/**
	 * This is the representative photo ID. Like the other string fields it starts as "" and
	 * changes only through its setter.
	 */
	private String mRepresentativePhotoId = "";
	/** 結果ステータス */
	private int resultStatus;
	/** エリア */
	private Collection collection;
	/** ポイント */
	private Resort mResort;
	/** チェックイン時刻 */
	private Date mCheckInTime;

	public String getDid() {
		return mDid;
	}

	public void setDid(String mDid) {
		this.mDid = mDid;
	}

	public Resort getResort() {
		return mResort;
	}

	public void setResort(Resort mResort) {
		this.mResort = mResort;
	}

	public Collection getCollection() {
		return collection;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}
	
	/**
	 * The status is stored as a plain int, and the setter does not check it against the STS_
	 * values.
	 */
	public int getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(int resultStatus) {
		this.resultStatus = resultStatus;
	}

	public String getResultImgId() {
		return resultImgId;
	}

	public void setResultImgId(String resultImgId) {
		this.resultImgId = resultImgId;
	}

	public String getResultImgUrl() {
		return resultImgUrl;
	}

	public void setResultImgUrl(String resultImgUrl) {
		this.resultImgUrl = resultImgUrl;
	}

	public Date getCheckInTime() {
		return mCheckInTime;
	}

	/**
	 * The Date reference is stored as given, not copied. Because Date is mutable, a caller that
	 * later changes the object also changes this check-in's time.
	 */
	public void setCheckInTime(Date mCheckInTime) {
		this.mCheckInTime = mCheckInTime;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String mComment) {
		this.mComment = mComment;
	}

	public String getResortId() {
		return mResortId;
	}

	public void setResortId(String mResortId) {
		this.mResortId = mResortId;
	}

	public String getRepresentativePhotoId() {
		return mRepresentativePhotoId;
	}

	public void setRepresentativePhotoId(String mRepresentativePhotoId) {
		this.mRepresentativePhotoId = mRepresentativePhotoId;
	}
}
