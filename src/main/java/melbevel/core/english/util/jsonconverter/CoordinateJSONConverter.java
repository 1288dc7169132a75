/*
 * Offers two ways to read a coordinate from the integer keys lttd and lgtd. The strict reader
 * returns null unless both keys exist; the lenient one always returns an object.
 */
package melbevel.core.english.util.jsonconverter;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Coordinate;

/**
 * JSONオブジェクトから座標を作成する。
 */
public class CoordinateJSONConverter {

    /**
     * JSONオブジェクトから座標を生成する。
     *
     * @param json 変換対象のJSONオブジェクト
     * @return 座標
     */
    public static Coordinate extracteCoordinate(JSONObject json) throws JSONException {
        Coordinate coord = null;

        // Both keys must exist; with only one present the result is null, never a half-filled
        // coordinate.
        if (json.has("lttd") && json.has("lgtd")) {
            coord = new Coordinate();
            coord.setLat(json.getInt("lttd"));
            coord.setLon(json.getInt("lgtd"));
        }

        return coord;
    }

    /**
     * JSONオブジェクトから座標を生成する。座標がない場合はデフォルト値が生成される。
     *
     * @param json 変換対象のJSONオブジェクト
     * @return 座標、座標がない場合はデフォルト値が生成される
     */
    public static Coordinate optExtracteCoordinate(JSONObject json) throws JSONException {
        Coordinate coord = new Coordinate();
        // optInt gives 0 for a missing key, so JSON without either key yields lat 0 and lon 0.
        coord.setLat(json.optInt("lttd"));
        coord.setLon(json.optInt("lgtd"));

        return coord;
    }
}
