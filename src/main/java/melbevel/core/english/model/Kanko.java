/*
 * Abstract base for point-of-interest models such as Gourmet and OlcThemeLand. It holds the shared
 * id, names, description, genre, content division and collection data. The constants fall into key
 * names, integer pin-type codes, genre codes and division strings for use by other code. Every
 * string field starts as "" and both flags as false, and the accessors do no validation.
 */
package melbevel.core.english.model;

public abstract class Kanko {

    /**
     * These key names can be hidden by a subclass field of the same name with a different value,
     * as Gourmet.DESCRIPTION does; which value is used depends on the class named in the
     * reference.
     */
    public static final String POI_DATA = "poi_data";
    public static final String ID = "poi_id";
    public static final String NAME = "poi_name";
    public static final String NAME_KANA = "poi_name_kana";
    public static final String GENRE_ID = "genre_cd";
    public static final String GENRE_NAME = "genre_category";
    public static final String CONT_TYPE = "cont_type";
    public static final String DESCRIPTION = "introduction";
    public static final String COLLECTON_FLG = "collection_flg";
    public static final String COLLECTION_ID = "coll_id";
    public static final String COLLECTION_REP_POI_FLAG = "coll_rep_flg";

    /**
     * PIN_TYPE is a key name, while the PINTYPE_* codes below are ints running 0 to 9 without
     * gaps.
     */
    public static final String PIN_TYPE = "pin_type";
    //region POI種類用定数

    /**
     * ピン種別：無し<br/>
     */
    public static final int PINTYPE_NONE = 0;
    /**
     * ピン種別：チェックイン済バッジをもつPOI<br/>
     */
    public static final int PINTYPE_BADGE_CHECKD_IN = 1;
    /**
     * ピン種別：未チェックインバッジをもつPOI<br/>
     */
    public static final int PINTYPE_BADGE_NO_CHCEK = 2;
    /**
     * ピン種別：バッジを持たないPOI<br/>
     */
    public static final int PINTYPE_NORMAL = 3;
    /**
     * ピン種別：駅<br/>
     */
    public static final int PINTYPE_STATION = 4;
    /**
     * ピン種別：空港<br/>
     */
    public static final int PINTYPE_AIRPORT = 5;
    /**
     * ピン種別：グルメ<br/>
     */
    public static final int PINTYPE_GOURMET = 6;
    /**
     * ピン種別：お土産<br/>
     */
    public static final int PINTYPE_SOUVENIR = 7;
    /**
     * ピン種別：撮影スポット用のpoi
     */
    public static final int PINTYPE_SHOT_POINT = 8;

    /**
     * ピン種別：基点用(出発地ベースポイント)
     */
    public static final int PINTYPE_BASE_POINT = 9;

    //endregion POI種類用定数

    //グルメ、お土産共通
    public static final String GENRE_CODE_GOURMET = "010700";
    //グルメ用
    public static final String GRM_GTABI_DIVISION = "GRM_GTABI_ENG";
    public static final String GRM_GNAVIF_DIVISION = "GRM_GNAVIF";

    public static final String KNK_OLC_DIVISION = "KNK_OLC";
    public static final String KNK_IMG_DIVISION = "KNK_IMG_ENG";
    public static final String RESORT_DIVISION = "KNK_ZPOI_ENG";
    //お土産用
    public static final String GENRE_CODE_SOUVENIR = GENRE_CODE_GOURMET;
    /**
     * The souvenir genre code is the gourmet one, so souvenir entries cannot be told from gourmet
     * entries by genre code alone; a division string such as OLC_POI_DIVISION differs.
     */
    public static final String OLC_POI_DIVISION = "OLC_POI_ENG";

    //駅、空港共通
    public static final String GENRE_CODE_STATION = "010900";
    /**
     * The airport genre code is the station one, so the genre code alone cannot separate them;
     * STATION_DIVISION and AIRPORT_DIVISION are the values that differ.
     */
    public static final String GENRE_CODE_AIRPORT = GENRE_CODE_STATION;
    //駅用
    public static final String STATION_DIVISION = "BIDX_EKI";
    //空港用
    public static final String AIRPORT_DIVISION = "ZIDX_ZPOI";



    //API共通コンテンツタイプ＆区域コード
    public static final String CONT_DIVISION = "cont_division";
    public static final String USER_DIVISIION = "USER_LOCATION_SELECTION_WORK";
    // コンテンツの種別
    public static final String CONT_ORIGINAL = "ORIGINAL";
    public static final String CONT_OAZ = "OAZ";
    public static final String CONT_SHK = "SHK";

    /**
     * Both flags default to false, so an object is neither a collection nor a collection
     * representative until the setters say so.
     */
    private boolean mIsCollection;
    private boolean mIsCollectionRepPoi;
    /**
     * String fields default to ""; a setter given null replaces that, after which the getter
     * returns null.
     */
    private String mId = "";
    private String mName = "";
    private String mNameKana = "";
    private String mDescription = "";
    private String mGenreId = "";
    private String mGenreName = "";
    private String mContentDivision = "";
    private String mCollectionId = "";

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getNameKana() {
        return mNameKana;
    }

    public void setNameKana(String nameKana) {
        this.mNameKana = nameKana;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getGenreId() {
        return mGenreId;
    }

    public void setGenreId(String genreId) {
        this.mGenreId = genreId;
    }

    public String getGenreName() {
        return mGenreName;
    }

    public void setGenreName(String genreName) {
        this.mGenreName = genreName;
    }

    public String getContentDivision() {
        return mContentDivision;
    }

    public void setContentDivision(String contentDivision) {
        this.mContentDivision = contentDivision;
    }

    /**
     * POIがコレクションのものか否かを取得する
     * @return コレクションであればtrue
     */
    public boolean isCollection() {
        // Returns the flag as last set; it is independent of mCollectionId, so an object can have
        // a collection id while this stays false.
        return this.mIsCollection;
    }

    /**
     * POIがコレクションのものか否かを設定する
     * @param isCollection
     */
    public void setIsCollection(boolean isCollection) {
        this.mIsCollection = isCollection;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    /**
     * The parameter has the field's m-prefixed name, so the this. qualifier is what makes the
     * assignment reach the field instead of the parameter.
     */
    public void setCollectionId(String mCollectionId) {
        this.mCollectionId = mCollectionId;
    }

    public boolean isCollectionRepPoi() {
        return mIsCollectionRepPoi;
    }

    /**
     * As in setCollectionId, this. is required because the parameter shadows the field of the same
     * name.
     */
    public void setIsCollectionRepPoi(boolean mIsCollectionRepPoi) {
        this.mIsCollectionRepPoi = mIsCollectionRepPoi;
    }
}
