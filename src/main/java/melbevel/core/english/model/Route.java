/*
 * Holds one point of a tour route as read from JSON: point id and name, coordinate, stay time, the
 * transport to the next point and some photo fields. The two convert methods copy subsets of these
 * fields into new objects. convertResort always builds a Resort marker, while convertPhoto builds
 * a ModernPhoto only when a photo id and a photo URL are both present. Both copy references and
 * strings as they are, so call them after the setters have run, because later setter calls do not
 * reach objects already built.
 */
package melbevel.core.english.model;

/**
 * 軌跡マーカーとして表示されるマーカーの情報を保持します。
 * 
 */
public class Route {
    /** 軌跡JSONタグ 地点ID */
    public static final String POINT_ID = "point_id";
    public static final String POINT_NAME = "point_name";
    public static final String STAY_TIME = "stay_time";
    public static final String ROUTE_CATEGORY = "route_category";
    /** 軌跡JSONタグ：接続区分 */
    public static final String CONT_DIVISION = "cont_division";
    /** 軌跡JSONタグ：交通手段 */
    public static final String TRANSPORTATION = "transportation";
    /** 軌跡JSONタグ：交通時間 */
    public static final String TRANSPORT_TIME = "transport_time";
    /** 軌跡JSONタグ：交通距離 */
    public static final String TRANSPORT_DISTANCE = "transport_distance";

    /** 地点ID */
    private String mPointId = "";
    /** 地点名 */
    private String mPointName = "";
    /** 座標 */
    private Coordinate mCoordinate;
    /** 写真ID */
    private String mPhotoId = "";
    /** 写真URL */
    private String mPhotoUrl = "";
    /** 滞在時間 */
    private int mStayTime;
    /** 交通手段 */
    private String mTransportation = "";
    /** 交通時間 */
    private int mTransportTime;
    /** 交通料金 */
    private int mTransFare;
    /** 交通距離 */
    private int mTransportDistance;
    /** 接続区分 */
    private String mContDivision = "";
    private String mLv = "";
    /** ピンタイプ */
    private int mPinType;

    /** 写真情報タイプ */
    private String mPhotoInfoType = "";

    /**
     * These photo fields default to empty strings and go unchanged into the ModernPhoto built by
     * convertPhoto.
     */
    private String mAreaCode  = "";
    private String mAreaName  = "";
    private String mPhotoName = "";
    private String mPhotoNameKana = "";
    private String mGenreCategory = "";
    private String mGenreCd = "";

    public String getContDivision() {
        return mContDivision;
    }

    public void setContDivision(String contDivision) {
        mContDivision = contDivision;
    }

    public String getPointId() {
        return mPointId;
    }

    public void setPointId(String pointId) {
        mPointId = pointId;
    }

    public String getPointName() {
        return mPointName;
    }

    public void setPointName(String pointName) {
        mPointName = pointName;
    }

    public Coordinate getCoordinate() {
        return mCoordinate;
    }

    public void setCoordinate(Coordinate coordinate) {
        mCoordinate = coordinate;
    }

    public String getPhotoId() {
        return mPhotoId;
    }

    public void setPhotoId(String photoId) {
        mPhotoId = photoId;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    public int getStayTime() {
        return mStayTime;
    }

    public void setStayTime(int stayTime) {
        mStayTime = stayTime;
    }

    public String getTransportation() {
        return mTransportation;
    }

    public void setTransportation(String transportation) {
        mTransportation = transportation;
    }

    public int getTransportTime() {
        return mTransportTime;
    }

    public void setTransportTime(int transportTime) {
        mTransportTime = transportTime;
    }

    public int getTransportDistance() {
        return mTransportDistance;
    }

    public void setTransportDistance(int transportDistance) {
        mTransportDistance = transportDistance;
    }

    public void setTransFare(int fare) {
        mTransFare = fare;
    }

    public int getTransFare() {
        return mTransFare;
    }

    public String getLv() {
        return mLv;
    }

    public void setLv(String lv) {
        mLv = lv;
    }

    public int getPinType() {
        return mPinType;
    }

    public void setPinType(int type) {
        this.mPinType = type;
    }

    public String getPhotoInfoType() {
        return mPhotoInfoType;
    }

    public void setPhotoInfoType(String type) {
        this.mPhotoInfoType = type;
    }
    
    public String getAreaCode() {
		return mAreaCode;
	}

	public void setAreaCode(String code) {
		this.mAreaCode = code;
	}

	public String getAreaName() {
		return mAreaName;
	}

	public void setAreaName(String name) {
		this.mAreaName = name;
	}

	public String getPhotoName() {
		return mPhotoName;
	}

	public void setPhotoName(String name) {
		this.mPhotoName = name;
	}

	public String getPhotoNameKana() {
		return mPhotoNameKana;
	}

	public void setPhotoNameKana(String name) {
		this.mPhotoNameKana = name;
	}

	public String getGenreCategory() {
		return mGenreCategory;
	}

	public void setGenreCategory(String category) {
		this.mGenreCategory = category;
	}

	public String getGenreCd() {
		return mGenreCd;
	}

	public void setGenreCd(String code) {
		this.mGenreCd = code;
	}

    public Resort convertResort() {
        // The new Resort starts with pin type 3 from its constructor and then takes this point's
        // pin type, which is 0 unless setPinType ran.
        Resort resort = new Resort();
        resort.setCoordinate(mCoordinate);
        resort.setContentDivision(mContDivision);
        // The point id and the point name become the Resort's id and name.
        resort.setId(mPointId);
        resort.setName(mPointName);
        // Resort keeps stay time as a String, so the int is converted; for example, 30 becomes
        // "30", and an unset value becomes "0".
        resort.setStayTime(String.valueOf(mStayTime));
        resort.setPinType(mPinType);
        return resort;
    }

    public ModernPhoto convertPhoto() {
        ModernPhoto result = null;
        // Both the id and the URL must be non-null and non-empty; otherwise the method returns
        // null, so callers must check before using the result.
        if (mPhotoId != null && mPhotoUrl != null && mPhotoId.length() > 0 && mPhotoUrl.length() > 0) {
            result = new ModernPhoto();
            result.setName(this.mPointName);
            result.setCoordinate(mCoordinate);
            result.setId(mPhotoId);
            result.setPhotoUrl(mPhotoUrl);
            // The detail type is always the modern value "0", whatever photo info type the point
            // carries.
            result.setPhotoDetailType(Photo.MODERN_PHOTO_TYPE);
            result.setAreaCode(mAreaCode);
            result.setAreaName(mAreaName);
            result.setName(mPhotoName);
            result.setNameKana(mPhotoNameKana);
            result.setGenreCategory(mGenreCategory);
            // The genre code comes from mGenreCd, so getPhotoGenreCategory on the result pairs it
            // with the category list copied just above.
            result.setGenreCode(mGenreCd);
            // mPhotoInfoType fills the info type, not the detail type, and it starts as an empty
            // string.
            result.setInfoType(mPhotoInfoType);
        }
        return result;
    }

}
