/*
 * Builds a TourList from two required counts and the tour_data array, whose items
 * TourListItemJsonConverter converts, so a malformed registration timestamp surfaces here as
 * ParseException.
 */
package melbevel.core.english.util.jsonconverter;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.TourList;

/**
 * ガイド案内:ルート情報一覧のJSONコンバータ
 *
 */
public class TourListJsonConverter {

    /**
     * JSONからTourListを作成する
     * @param listJson 指定のJSON
     * @return ガイドルート情報一覧
     * @throws JSONException 
     * @throws ParseException 登録日の形式が想定外の場合
     */
    public static TourList toTourList(final JSONObject listJson) throws JSONException, ParseException {
        TourList result = new TourList();

        // Both counts are stored as sent and are not checked against the number of items in
        // tour_data.
        result.setSearchCount(listJson.getInt("search_cnt"));
        result.setTourCount(listJson.getInt("tour_cnt"));
        result.setTourItems(TourListItemJsonConverter.toTourListItems(listJson.getJSONArray("tour_data")));

        return result;
    }
}
