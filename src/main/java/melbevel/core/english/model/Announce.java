/*
 * Holds one announcement returned by the API: an ID, title, message, display count and detail URL,
 * each stored and read through plain accessors. The string constants are the JSON keys for these
 * values, and INFO and INF name the enclosing elements.
 */
package melbevel.core.english.model;

/**
 * API返却値/お知らせ情報
 */
public class Announce {
	/** 返却値 JSONタグ */
	public static final String INFO = "notice_info";
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	public static final String DSP_CNT = "dsp_cnt";
	public final static String INFO_URL = "info_url";

	/** JSONデータに含まれている要素名 */
	public final static String INF = "inf";

	/**
	 * Each string field starts as "" rather than null, so a getter returns "" until its setter
	 * runs. A setter stores whatever it is given, including null.
	 */
	private String mId = "";
	private String mTitle = "";
	private String mMessage = "";
	/** 表示回数 */
	private int mDspCount;
	/** 詳細表示URL */
	private String mInfoUrl = "";

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public int getDspCount() {
		return mDspCount;
	}

	public void setDspCount(int mDspCount) {
		this.mDspCount = mDspCount;
	}

	public String getInfoUrl() {
		return mInfoUrl;
	}

	public void setInfoUrl(String mInfoUrl) {
		this.mInfoUrl = mInfoUrl;
	}

}
