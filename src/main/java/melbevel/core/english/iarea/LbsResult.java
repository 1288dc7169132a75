/*
 * Holds the outcome of one location lookup. LbsXml.parseXml fills it from a response body, and
 * LocationExec sets only an error code when the HTTP status isn't 200.
 * LocationThread.checkLbsResult then reads the error and result codes to decide success. The
 * constants list the service's result codes, but the shown code compares only RESP_OK's value, and
 * it does so as a literal. Most string fields start empty so callers can test length or call
 * equals safely, but mAreaCode starts null and the area, address and post-code setters accept
 * null.
 */
package melbevel.core.english.iarea;

import android.util.Log;

public class LbsResult {

    /**
     * checkLbsResult accepts a result only when its result code equals this value.
     */
    public static final String RESP_OK = "2000";
    public static final String RESP_OK_PART_NG = "2001";
    public static final String RESP_NG_API_SVC_STOP = "3002";
    public static final String RESP_NG_SVC_STOP = "3000";
    public static final String RESP_NG_LINE_AUTH = "4000";
    public static final String RESP_NG_ACCESS_AUTH = "4001";
    public static final String RESP_NG_NO_USER_AUTH = "4002";
    public static final String RESP_NG_ROAMING = "4003";
    public static final String RESP_NG_SELECT_NAVI_1 = "4100";
    public static final String RESP_NG_SELECT_NAVI_2 = "4101";
    public static final String RESP_NG_REQUEST = "5000";
    public static final String RESP_NG_SVR_OVERCROUD = "3001";
    public static final String RESP_NG_SVR_INTERNAL_ERR_MIN = "5001";
    public static final String RESP_NG_SVR_INTERNAL_ERR_MAX = "5999";

    /**
     * Degrees, negative for south and west as LbsXml produces them; both stay 0.0 when the
     * response has no usable coordinates.
     */
    private double mLatitude;
    private double mLongitude;
    private String mResultCode = "";
    private String mErrorMessage = "";
    private String mErrorCode = "";
    private String mAreaName = "";
    private String mAreaCode;
    private String mAdr = "";
    private String mAdrCode = "";
    private String mPostCode = "";

    public LbsResult() {

    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double pLatitude) {
        mLatitude = pLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double pLongitude) {
        mLongitude = pLongitude;
    }

    public String getResultCode() {
        return mResultCode;
    }

    /**
     * Ignoring null keeps the empty default when the ResultCode element is empty, since LbsXml
     * passes its text unchecked.
     */
    public void setResultCode(String pResultCode) {
        if (pResultCode != null) {
            mResultCode = pResultCode;
        }
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String pErrorMessage) {
        if (pErrorMessage != null) {
            mErrorMessage = pErrorMessage;
        }
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * Ignoring null keeps getErrorCode non-null, which checkLbsResult needs because it calls
     * length() on it; LbsXml passes null for an empty Code element.
     */
    public void setErrorCode(String pErrorCode) {
        if (pErrorCode != null) {
            mErrorCode = pErrorCode;
        }
    }

    public String getAreaName() {
        return mAreaName;
    }

    /**
     * No null guard here, so an empty AreaName element in the response stores null over the empty
     * default.
     */
    public void setAreaName(String pAreaName) {
        mAreaName = pAreaName;
    }

    public String getAreaCode() {
        return mAreaCode;
    }

    public void setAreaCode(String pAreaCode) {
        mAreaCode = pAreaCode;
    }

    public String getAdr() {
        return mAdr;
    }

    public void setAdr(String pAdr) {
        mAdr = pAdr;
    }

    public String getAdrCode() {
        return mAdrCode;
    }

    public void setAdrCode(String pAdrCode) {
        mAdrCode = pAdrCode;
    }

    public String getPostCode() {
        return mPostCode;
    }

    public void setPostCode(String pPostCode) {
        mPostCode = pPostCode;
    }

    /**
     * Writes each field on its own verbose line under the given tag; the area code prints as
     * "null" when it was never set.
     */
    public void printLog(String pTag) {
        Log.v(pTag, "resultCode  :" + getResultCode());
        Log.v(pTag, "errorMessage:" + getErrorMessage());
        Log.v(pTag, "errorCode   :" + getErrorCode());
        Log.v(pTag, "latitude    :" + getLatitude());
        Log.v(pTag, "longitude   :" + getLongitude());
        Log.v(pTag, "areaName    :" + getAreaName());
        Log.v(pTag, "areaCode    :" + getAreaCode());
        Log.v(pTag, "adr         :" + getAdr());
        Log.v(pTag, "adrCode     :" + getAdrCode());
        Log.v(pTag, "postCode    :" + getPostCode());
    }

}
