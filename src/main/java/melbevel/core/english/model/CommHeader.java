/*
 * Holds the header fields of an API response: the CGI code, the status and the timestamp. It also
 * defines the status codes the response may carry. The codes are four-digit strings such as "0000"
 * for success, so callers must compare them with equals, not ==.
 */
package melbevel.core.english.model;

/**
 * APIヘッダ返却値
 */
public class CommHeader {
	/** リクエストで使われたcgicode 返却値JSONタグ */
	public static final String CGI_CODE = "cgi_code";
	/** データの経過時間 返却値JSONタグ */
	public static final String TIME_STAMP = "time_stamp";
	/** ステータス 返却値JSONタグ */
	public static final String STATUS = "status"; 
	/** リクエスト成功 */
	public static final String STATUS_OK = "0000";
	/** パラメータエラー */
	public static final String STATUS_PARAMETER_ERROR = "0100";
	/**
	 * This is the code "0200". It sits between the parameter error code "0100" and the
	 * registration-limit code "0300".
	 */
	public static final String STATUS_NOT_FOUND = "0200";
	/** リクエスト内のパラメータに含まれるコレクションもしくはPOIPHOTOIDが無効 */
	public static final String STATUS_NO_DATA = "0400";
	/** 登録数超過 */
	public static final String STATUS_REGIST_NUM_OVER = "0300";
	/** 重複登録 */
	public static final String STATUS_REGIST_REPEATED = "0301";
	/** 時間切れ */
	public static final String STATUS_TIME_LIMIT = "0500";
	/** チェックイン済みのポイント*/
	public static final String STATUS_INVALID_CHECKIN = "0501";
	/** ユーザー／デバイス未登録 */
	public static final String STATUS_USER_AUTH_ERROR = "0600";
	/** サーバーエラー */
	public static final String STATUS_SYSTEM_ERROR = "0900";
	/** ルート取得時にルート取得に失敗*/
	public static final String STATUS_ROUTE_SEARCH_ERROR = "0701";
	/** ルート取得時に取得点同士がルートAPIの仕様範囲よりも近い場合*/
	public static final String STATUS_ROUTE_POINTS_NEAR = "0702";
	/** ルート取得時に取得点同士がルートAPIの仕様範囲よりも遠い場合*/
	public static final String STATUS_ROUTE_POINTS_FAR = "0703";

	/** リクエストで使われたcgicode */
	private String mCgiCode = "";
	/** ステータス */
	private String mStatus = "";
	/** データ経過時間 */
	private String mTimeStamp= "";

	/**
	 * Fields start as "". An unset status therefore matches none of the STATUS_ codes, including
	 * STATUS_OK.
	 */
	public void setCgiCode(String mCgiCode) {
		this.mCgiCode = mCgiCode;
	}

	public String getCgiCode() {
		return mCgiCode;
	}

	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
	}

	/**
	 * Returns the raw stored string. Nothing here maps it to a meaning, so callers test it against
	 * the STATUS_ constants.
	 */
	public String getStatus() {
		return mStatus;
	}

	public void setTimeStamp(String mTimeStamp) {
		this.mTimeStamp = mTimeStamp;
	}

	public String getTimeStamp() {
		return mTimeStamp;
	}
}
