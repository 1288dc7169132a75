package melbevel.core.english.util.jsonconverter;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressJSONConverter {

    /**
     * JsonからAddressを作成します。
     *
     * @param json JSONObject.
     * @return address.
     * @throws JSONException JSONの解析に失敗.
     */
    public static String toAddress(JSONObject json) throws JSONException {
        // There is no fallback value. A missing address throws JSONException.
        return json.getString("address");
    }
}
