/*
 * Models one photo record as plain fields, with public constants giving the JSON tag names and the
 * code values those tags can carry. Every String field starts as an empty string except the area
 * code, which stays null until set. The class is abstract, so instances come from subclasses, and
 * Registerable adds only more tag-name constants. getPhotoGenreCategory is the one derived value:
 * it pairs the comma-separated genre codes with the comma-separated categories and caches the
 * joined result.
 */
package melbevel.core.english.model;

import java.util.LinkedHashMap;

/**
 * フォトアクセスエリアで取得できるすべてのフォトをラップするクラスです。
 * 
 */
public abstract class Photo implements Registerable {
	/** 写真JSONタグ：ID */
	public static final String ID = "photo_id";
	/** 写真JSONタグ：名前 */
	public static final String NAME = "photo_name";
	/** 写真JSONタグ：名前カナ */
	public static final String NAME_KANA = "photo_name_kana";
	/** 写真JSONタグ：エリアコード */
	public static final String AREA_CODE = "area_cd";
	/** 写真JSONタグ：エリア名 */
	public static final String AREA_NAME = "area_name";
	/** 写真JSONタグ：ジャンルカテゴリ */
	public static final String GENRE_CATEGORY = "genre_category";
	/** 写真JSONタグ：ジャンルコード */
	public static final String GENRE_CODE = "genre_cd";
	/** 写真JSONタグ：著作権 */
	public static final String COPYRIGHT = "copyright";
	/** サブジェクトJSONタグ：情報タイプ */
	public static final String INFO_TYPE = "info_type";
	/** 写真JSONタグ：写真ディテールタイプ */
	public static final String DETAIL_TYPE = "photo_detail_type";
	/** 写真JSONタグ：写真URL */
	public static final String PHOTO_URL = "photo_url";
	/** 写真JSONタグ：代表フラグ */
	public static final String IS_REPRESENT = "represent_flg";
	/** 写真JSONタグ：滞留時間 */
	public static final String STAY_TIME = "stay_time";
	/** 写真JSONタグ：属性フラグ */
	public static final String ATTR_FLG = "attr_flg";
	/**
	 * 明细数据 JSON Begin
	 * */
	/** 写真JSONタグ：スポット詳細 */
	public static final String POI_DETAIL = "poi_detail";
	/** 写真JSONタグ：写真詳細 */
	public static final String DETAIL = "photo_detail";
	/** 写真情報をテーブルで表示する */
	public static final String TABLE_INFO = "table_info";
	/**
	 * Keys for the name and the value of each entry under the table_info tag.
	 */
	public static final String ITEM_NAME = "name";
	public static final String ITEM_VALUE = "value";
	/** 明细数据 End **/

	// 定值 BEGIN
	/**
	 * info_type=0:POI、info_type=1:旅游指南
	 * */
	public static final String INFO_TYPE_POI = "0";
	/**
	 * Both values are kept as strings because getInfoType returns the raw String, so comparisons
	 * must be string comparisons.
	 */
	public static final String INFO_TYPE_GURUTABI = "1";

	/**
	 * genre_cd=01：标签 genre_cd=02：投稿写真
	 * */
	public static final String GENRE_CODE_HDR_LAYER = "01";
	/**
	 * getPhotoGenreCategory tests each genre code with startsWith against "02", so any code
	 * beginning with it counts as a posted photo.
	 */
	public static final String GENRE_CODE_HDR_PHOTO = "02";

	/**
	 * photo_detail_type=0:现代照片 photo_detail_type=1:旧照片
	 * */
	public static final String MODERN_PHOTO_TYPE = "0";
	/**
	 * Route.convertPhoto stamps the modern value "0" onto every photo it builds.
	 */
	public static final String OLD_PHOTO_TYPE = "1";

	// 定值 END

	/** 写真JSONタグ：ポイントフラグ */
	public static final String POINT_FLG = "point_flg";

	private String mId = "";
	private String mName = "";
	private String mNameKana = "";
	/**
	 * Has no initializer, unlike the other String fields, so getAreaCode returns null until
	 * setAreaCode runs.
	 */
	private String mAreaCode;
	private String mAreaName = "";
	private String mGenreCategory = "";
	private String mGenreCode = "";
	private String mCopyright = "";
	private String mInfoType = "";
	private String mPhotoDetailType = "";
	private String mPhotoUrl = "";
	private boolean mIsRepresent;
	private int mAttrFlg;
	private int mPointFlg;
	/**
	 * Cache for getPhotoGenreCategory; an empty value means not yet built, and the genre setters
	 * never reset it.
	 */
	private String mPhotoGenreCategory = "";

	// 明码值 BEGIN
	private LinkedHashMap<String, String> mTableInfo;

	// 明码值 END

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getNameKana() {
		return mNameKana;
	}

	public void setNameKana(String nameKana) {
		mNameKana = nameKana;
	}

	public String getAreaCode() {
		return mAreaCode;
	}

	public void setAreaCode(String areaCode) {
		mAreaCode = areaCode;
	}

	public String getAreaName() {
		return mAreaName;
	}

	public void setAreaName(String areaName) {
		mAreaName = areaName;
	}

	public String getGenreCategory() {
		return mGenreCategory;
	}

	public void setGenreCategory(String genreCategory) {
		mGenreCategory = genreCategory;
	}

	public String getGenreCode() {
		return mGenreCode;
	}

	public void setGenreCode(String genreCode) {
		mGenreCode = genreCode;
	}

	public String getCopyright() {
		return mCopyright;
	}

	public void setCopyright(String copyright) {
		mCopyright = copyright;
	}

	public String getInfoType() {
		return mInfoType;
	}

	public void setInfoType(String infoType) {
		mInfoType = infoType;
	}

	public String getPhotoDetailType() {
		return mPhotoDetailType;
	}

	public void setPhotoDetailType(String photoDetailType) {
		mPhotoDetailType = photoDetailType;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		mPhotoUrl = photoUrl;
	}

	public boolean isRepresent() {
		return mIsRepresent;
	}

	public void setRepresent(boolean isRepresent) {
		mIsRepresent = isRepresent;
	}

	public void setAttrFlg(int attrFlg) {
		mAttrFlg = attrFlg;
	}

	public int getAttrFlg() {
		return mAttrFlg;
	}

	public void setPointFlg(int pointFlg) {
		mPointFlg = pointFlg;
	}

	public int getPointFlg() {
		return mPointFlg;
	}

	/** 明码值 BEGIN **/
	public void setTableInfo(LinkedHashMap<String, String> tableInfo) {
		this.mTableInfo = tableInfo;
	}

	/**
	 * Null until setTableInfo is called; the map is stored by reference as given, so callers see
	 * its insertion order.
	 */
	public LinkedHashMap<String, String> getTableInfo() {
		return mTableInfo;
	}

	/**
	 * 取ジャンルコードが投稿写真(02)のカテゴリ
	 * 
	 * @return "/"区切りのカテゴリ組合字串
	 */
	public String getPhotoGenreCategory() {
		// Builds only while the cache is empty; once it is non-empty it is returned as is, so
		// later calls to setGenreCode or setGenreCategory do not change the result. If no code
		// matches, the cache stays empty and the work repeats on every call.
		if (mPhotoGenreCategory.equals("")) {
			String[] code = mGenreCode.split(",");
			String[] category = mGenreCategory.split(",");
			String sep = "";
			// Pairs by index only up to the shorter list, so extra codes or categories are
			// ignored; for example, three codes and two categories use only the first two pairs.
			int categoryNum = (code.length <= category.length) ? code.length
					: category.length;
			for (int i = 0; i < categoryNum; i++) {
				// Example: codes "0201,0102,0203" with categories "Temples,Lakes,Gardens" keep
				// indexes 0 and 2 and give "Temples/Gardens".
				if (code[i].startsWith(Photo.GENRE_CODE_HDR_PHOTO)) {
					mPhotoGenreCategory = mPhotoGenreCategory.concat(sep);
					mPhotoGenreCategory = mPhotoGenreCategory
							.concat(category[i]);
					// The separator is set only after the first match, so the result never starts
					// with a slash.
					sep = "/";
				}
			}
		}
		return mPhotoGenreCategory;
	}
}
