/*
 * Converts tour list entries: toTourListItem maps one summary object, and toTourListItems maps an
 * array in order, so one bad entry aborts the whole list with JSONException or ParseException.
 */
package melbevel.core.english.util.jsonconverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.TourListItem;

/**
 * ガイド案内:ルート情報一覧のJSONコンバータ
 *
 */
public class TourListItemJsonConverter {

    /**
     * JSONからTourListItemを作成する
     * @param itemJson 指定のJSON
     * @return ガイドルート情報一覧項目
     * @throws JSONException 
     * @throws ParseException 登録日の形式が想定外の場合
     */
    public static TourListItem toTourListItem(final JSONObject itemJson) throws JSONException, ParseException {
        TourListItem result = new TourListItem();

        result.setDid(itemJson.getString("did"));
        result.setTourName(itemJson.getString("tour_name"));
        result.setTotalTime(itemJson.getInt("total_time"));
        // spot_cnt is required and stored as given rather than derived from any point list.
        result.setSpotCount(itemJson.getInt("spot_cnt"));

        // The timestamp comes from regist_date here, not date as in TourJsonConverter; parsing
        // uses the default time zone and only needs the leading part of the string to match the
        // pattern.
        DateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        result.setRegistDate(f.parse(itemJson.getString("regist_date")));

        return result;
    }

    /**
     * JSONからTourListItem配列を作成する
     * @param routesJson 指定のJSON
     * @return ガイドルート情報一覧項目
     * @throws JSONException 
     * @throws ParseException 登録日の形式が想定外の場合
     */
    public static List<TourListItem> toTourListItems(final JSONArray routesJson) throws JSONException, ParseException {
        List<TourListItem> result = new ArrayList<TourListItem>();
        JSONObject tmp;

        // An empty array returns an empty list.
        for (int i = 0; i < routesJson.length(); i++) {
            tmp = routesJson.getJSONObject(i);
            result.add(toTourListItem(tmp));
        }

        return result;
    }
}
