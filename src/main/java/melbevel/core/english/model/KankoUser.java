/*
 * Process-wide holder of the current user's identifiers, contract status and authentication times,
 * reached through a lazily created singleton. The INIT_* constants are bit flags combined with |
 * to choose which kinds of user data to reset. INIT_ALL_MY_DATA is 1|2|4|8 = 15. A mask such as
 * INIT_TOUR | INIT_FAVORITE_PHOTO = 9 is tested per kind with &, for example 9 & INIT_VISIT_LOG =
 * 0. Only getInstance is synchronized; the accessors are unsynchronized reads and writes of the
 * shared object.
 */
package melbevel.core.english.model;

import java.util.Date;

public class KankoUser {

    public static final String USER_INFO = "user_info";
    public static final String SID = "sid";
    public static final String DEL_FLG = "del_flg";
    /**
     * マイデータ初期化対象：ツアー
     */
    public static final int INIT_TOUR = 1;
    /**
     * マイデータ初期化対象：訪問ログ
     */
    public static final int INIT_VISIT_LOG = 2;
    /**
     * マイデータ初期化対象：お気に入りコレクション
     */
    public static final int INIT_FAVORITE_COLLECTION = 4;
    /**
     * マイデータ初期化対象：お気に入りPHOTO
     */
    public static final int INIT_FAVORITE_PHOTO = 8;
    /**
     * マイデータ初期化対象：すべて<br/>
     * ->ツアー、訪問ログ、お気に入りコレクション、お気に入りPHOTO
     */
    public static final int INIT_ALL_MY_DATA = INIT_TOUR | INIT_VISIT_LOG
            | INIT_FAVORITE_COLLECTION | INIT_FAVORITE_PHOTO;

    private static KankoUser instance;

    /**
     * Private, so getInstance is the only way outside code can obtain an instance.
     */
    private KankoUser() {
    }

    /**
     * Synchronized so two threads making the first call together cannot each create an instance;
     * every later call returns the same object.
     */
    public static synchronized KankoUser getInstance() {
        if (instance == null) {
            instance = new KankoUser();
        }
        return instance;
    }

    /**
     * OLI
     */
    private String mOli = "";
    /**
     * SID
     */
    private String mSid = "";
    /**
     * 契約状態
     */
    private String mContractStatus = "";
    /**
     * 3G認証時刻(0:無し)
     */
    private Date mAuthDate3G = new Date(0);
    /**
     * WiFi認証時刻(0:無し)
     */
    private Date mAuthDateWiFi = new Date(0);

    /**
     * OLIの取得
     *
     @return OLI
     */
    public String getOli() {
        return mOli;
    }

    /**
     * OLIの設定
     *
     @param oli OLI
     */
    public void setOli(String oli) {
        this.mOli = oli;
    }

    /**
     * SIDの取得
     *
     @return SID
     */
    public String getSid() {
        return mSid;
    }

    /**
     * SIDの設定
     *
     @param id SID
     */
    public void setSid(String id) {
        this.mSid = id;
    }

    public String getContractStatus() {
        return mContractStatus;
    }

    public void setContractStatus(String contractStatus) {
        this.mContractStatus = contractStatus;
    }

    /**
     * 3G認証時刻の取得
     *
     @return 3G認証時刻(0:無し)
     */
    public Date getAuthDate3G() {
        // Returns the stored Date itself; because Date is mutable, changing the returned object
        // changes the held time. A time of 0 means no authentication.
        return mAuthDate3G;
    }

    /**
     * 3G認証時刻の設定
     *
     @param mAuthDate3G 3G認証時刻(0:無し)
     */
    public void setAuthDate3G(Date mAuthDate3G) {
        this.mAuthDate3G = mAuthDate3G;
    }

    public Date getmAuthDateWiFi() {
        return mAuthDateWiFi;
    }

    public void setmAuthDateWiFi(Date mAuthDateWiFi) {
        this.mAuthDateWiFi = mAuthDateWiFi;
    }
}
