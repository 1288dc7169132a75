/*
 * Holds one genre entry: a code, a name, an array of sub-codes and a default-on flag. The
 * constants are JSON keys and marker values.
 */
package melbevel.core.english.model;

/**
 * ジャンル/ステータス
 */
public class Genre {
	/** ジャンルデータ */
	public static final String GENRE_DATA = "genre_data";
	/** ジャンルコード */
	public static final String GENRE_CD = "genre_cd";
	/** ジャンルレイヤー */
	public static final String GENRE_LAYER = "genre_layer";
	public static final String GENRE_PHOTO = "genre_photo";
	public static final String GENRE_CATEGORY = "genre_category";
	/** デフォルトONを表す値 */
	public static final String DEFAULT_ON = "dc";
	
	/**
	 * LAYER is "0" and PHOTO is "1". These are string markers compared as text.
	 */
	public static final String LAYER = "0";
	public static final String PHOTO = "1";

	/** ジャンルコード */
	private String mCode = "";
	/** ジャンル名称 */
	private String mName = "";
	/** ジャンルサブコード */
	private String[] mCodeArray = new String[]{""};
	/** デフォルトON */
	private boolean mIsDefaultOn;
	
	public String getCode() {
		return mCode;
	}
	public void setCode(String mCode) {
		this.mCode = mCode;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	/**
	 * Returns the stored array itself, not a copy. Until setCodeArray runs, it is a one-element
	 * array holding "".
	 */
	public String[] getCodeArray() {
		return mCodeArray;
	}
	/**
	 * Stores the caller's array reference, so later changes to that array show through
	 * getCodeArray.
	 */
	public void setCodeArray(String mCodeArray[]) {
		this.mCodeArray = mCodeArray;
	}
	public boolean isDefaultOn() {
		return mIsDefaultOn;
	}
	public void setDefaultOn(boolean mIsDefaultOn) {
		this.mIsDefaultOn = mIsDefaultOn;
	}
}
