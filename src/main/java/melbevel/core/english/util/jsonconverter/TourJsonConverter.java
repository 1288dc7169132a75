/*
 * Builds a Tour from its id, name, total time, a timestamp string and a point_data array converted
 * by RouteJsonConverter.toRoutes; a missing key throws JSONException and an unparseable timestamp
 * throws ParseException.
 */
package melbevel.core.english.util.jsonconverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Tour;

/**
 * ガイド案内のルート情報のJSONコンバータ
 *
 */
public class TourJsonConverter {

    /**
     * JSONからTourを作成する
     * @param tourJson 指定のJSON
     * @return ガイドルート情報
     * @throws JSONException 
     * @throws ParseException 日付の形式が想定外の場合
     */
    public static Tour toTour(final JSONObject tourJson) throws JSONException, ParseException {
        Tour result = new Tour();

        result.setId(tourJson.getString("did"));
        result.setTourName(tourJson.getString("tour_name"));
        result.setTotalTime(tourJson.getInt("total_time"));

        // A new SimpleDateFormat per call parses a 14-digit yyyyMMddHHmmss string in the default
        // time zone.
        DateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        result.setRegistDate(f.parse(tourJson.getString("date")));
        
        result.setPoints(RouteJsonConverter.toRoutes(tourJson.getJSONArray("point_data")));
        
        return result;
    }

}
