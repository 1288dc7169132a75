package melbevel.core.english.map.poi;

import org.json.JSONObject;

/**
 * The parts of an address from getAddress.php (one entry of body.results): prefecture, city and
 * the place inside it, each "" when absent.
 */
public class KankoPoiViewAttributeContens {
    private final String mPrefecture;
    private final String mCity;
    private final String mCapital;

    public KankoPoiViewAttributeContens(JSONObject result) {
        mPrefecture = result.optString("prefecture");
        mCity = result.optString("city");
        mCapital = result.optString("capital");
    }

    public String getPrefecture() {
        return mPrefecture;
    }

    public String getCity() {
        return mCity;
    }

    public String getCapital() {
        return mCapital;
    }
}
