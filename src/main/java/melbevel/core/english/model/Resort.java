/*
 * Extends Kanko with the fields of a sightseeing spot shown as a map marker: contact and address
 * strings, an icon, a coordinate, a pin type, a table of extra info and the spot's list of Photo
 * objects. String fields default to empty strings, while the coordinate, the photo list and the
 * table map stay null until set. The constructor fixes the other defaults: pin type 3 and both
 * button-disable flags false. Lookups over the photo list return the first matching Photo or null,
 * and evalIsCollection turns the pin type into the inherited collection flag.
 */
package melbevel.core.english.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 観光地マーカーとして表示されるマーカーの情報を保持します。
 * 
 */
public class Resort extends Kanko {
    /** 観光地JSONタグ：アイコンID */
    public static final String ICON_ID = "icon_id";
    /** 観光地JSONタグ：アイコンURL */
    public static final String ICON_URL = "icon_url";
    /** 観光地JSONタグ：チェックインフラグ */
    public static final String CHECKIN_FLG = "checkin_flg";
    public static final String STAY_TIME = "stay_time";
    public static final String WIKI_URL = "wiki_url";
    // スタンプフラグ
    public static final String STAMP_FLAG = "stamp_flg";
    // 住所コード
    public static final String ADDRESS_CODE = "address_cd";
    public static final String ZIP_CODE = "zip_code";
    public static final String TEL = "tel";
    public static final String ADDRESS = "address";
    /** 観光地JSONタグ：距離 */
    public static final String DISTANCE = "distance";

    public static final String ITEM_NAME = "name";
    public static final String ITEM_VALUE = "value";

    /** 地図・写真一覧非対応要素 */
    public static final String TABLE_INFO = "table_info";
    /**
     * Plain int with no unit conversion here; getDistance returns whatever setDistance stored, and
     * 0 before that.
     */
    private int distance;
    /** 地図・写真一覧非対応要素 */
    private LinkedHashMap<String, String> mTableInfo;
    /**
     * Stored on its own; getRepresentativePhoto does not read it and scans the photos' represent
     * flags instead.
     */
    private String mRepresentativePhotoId = "";
    private String mIconId = "";
    private String mIconUrl = "";
    private String mTelNo = "";
    private Coordinate mCoordinate;
    private boolean mChecked;
    private String mCatchPhrase = "";
    private String mStayTime = "";
    private String mWikiUrl = "";
    private String mAddressCode = "";
    private String mZipCode = "";
    private String mAddress = "";
    /** pin_type 用来区分pin 的不同种类 */
    private int mPinType;
    /**
     * Null until setPhotos runs; the list is kept by reference, so changes the caller makes show
     * through the getter and both searches.
     */
    private List<Photo> mPhotos;

    /** cont_type */
    private String mContType;

    /** mIsDisablePhotoInfoBtn 判断是否禁用写真信息按钮 */
    private boolean mIsDisablePhotoInfoBtn;

    /** mIsDisableInfoBtn 判断是否禁用信息按钮 */
    private boolean mIsDisableInfoBtn;
    

    public Resort() {
        // Pin type 3 is neither 1 nor 2, so evalIsCollection does not mark a new Resort as a
        // collection unless its type is changed first.
        mPinType = 3;
        mContType = "";
        mIsDisablePhotoInfoBtn = false;
        mIsDisableInfoBtn = false;
    }

    public Coordinate getCoordinate() {
        return mCoordinate;
    }

    public void setCoordinate(Coordinate coordinate) {
        mCoordinate = coordinate;
    }

    public List<Photo> getPhotos() {
        return mPhotos;
    }

    public void setPhotos(List<Photo> photos) {
        mPhotos = photos;
    }

    public Photo getRepresentativePhoto() {
        // Returns the first Photo in list order whose represent flag is true, and null when the
        // list is null or empty or has no flagged photo, so callers must handle null.
        if (mPhotos != null) {
            Iterator<Photo> itr = mPhotos.iterator();
            while (itr.hasNext()) {
                Photo photo = itr.next();
                if (photo.isRepresent()) {
                    return photo;
                }
            }
        }
        return null;
    }

    public String getRepresentativePhotoId() {
        return mRepresentativePhotoId;
    }

    public void setRepresentativePhotoId(String representativePhotoId) {
        mRepresentativePhotoId = representativePhotoId;
    }

    public Photo searchPhoto(String id) {
        // A null id returns null without reading the list; otherwise the method returns the first
        // photo whose getId equals id by String.equals, or null if none matches.
        if (id != null) {
            Iterator<Photo> iterator = this.mPhotos.iterator();
            while (iterator.hasNext()) {
                Photo photo = iterator.next();
                if (id.equals(photo.getId())) {
                    return photo;
                }
            }
        }
        return null;
    }

    public String getIconId() {
        return mIconId;
    }

    public void setIconId(String iconId) {
        this.mIconId = iconId;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public String getAddressCode() {
        return mAddressCode;
    }

    public void setAddressCode(String addressCode) {
        mAddressCode = addressCode;
    }

    public String getTelNo() {
        return mTelNo;
    }

    public void setTelNo(String telNo) {
        mTelNo = telNo;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public String getCatchPhrase() {
        return mCatchPhrase;
    }

    public void setCatchPhrase(String catchPhrase) {
        mCatchPhrase = catchPhrase;
    }

    public String getZipCode() {
        return mZipCode;
    }

    public void setZipCode(String zipCode) {
        mZipCode = zipCode;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getStayTime() {
        return mStayTime;
    }

    public void setStayTime(String stayTime) {
        mStayTime = stayTime;
    }

    public String getWikiUrl() {
        return mWikiUrl;
    }

    public void setWikiUrl(String wikiUrl) {
        mWikiUrl = wikiUrl;
    }

    public int getDistance() {
        return distance;
    }

    /** 距離 */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getPinType() {
        return mPinType;
    }

    public void setPinType(int type) {
        this.mPinType = type;
    }

    public String getContType() {
        return mContType;
    }

    public void setContType(String type) {
        this.mContType = type;
    }

    public boolean isDisablePhotoInfoBtn() {
        return mIsDisablePhotoInfoBtn;
    }

    public void setDisablePhotoInfoBtn(boolean stat) {
        this.mIsDisablePhotoInfoBtn = stat;
    }

    public boolean isDisableInfoBtn() {
        return mIsDisableInfoBtn;
    }

    public void setDisableInfoBtn(boolean stat) {
        this.mIsDisableInfoBtn = stat;
    }

    /** 明码值之资料 **/
    public void setTableInfo(LinkedHashMap<String, String> tableInfo) {
        this.mTableInfo = tableInfo;
    }

    public LinkedHashMap<String, String> getTableInfo() {
        return mTableInfo;
    }

    /**
     * True exactly when a non-null coordinate has been set; the coordinate's contents are not
     * checked.
     */
    public boolean hasPosition() {
        if (mCoordinate != null) {
            return true;
        }
        return false;
    }

    public void evalIsCollection() {
        // Sets the inherited flag to true only for pin types 1 or 2. For any other type it leaves
        // the flag as it was rather than clearing it, so call it after setPinType.
        if (mPinType == 1 || mPinType == 2) {
            this.setIsCollection(true);
        }
    }
}
