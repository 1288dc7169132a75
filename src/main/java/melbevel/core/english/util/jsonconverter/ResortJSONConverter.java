/*
 * Builds a Resort from a POI JSON object in two layers: toResortCommon sets the identity,
 * coordinate, genre and descriptive fields, and toResort adds the ordered name/value table and the
 * photo list on top of that result. Keys read with get* are required and abort the whole
 * conversion with JSONException when missing, while keys read with opt* fall back to defaults.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Photo;
import melbevel.core.english.model.Resort;

/**
 * {@link Resort}のJSONコンバータ
 *
 */
public class ResortJSONConverter {

    /**
     * JSONから{@link Resort}を作成する
     * @param json 指定のJSON
     * @return {@link Resort}
     * @throws JSONException 
     */
    public static Resort toResort(JSONObject json) throws JSONException {
        // Reusing toResortCommon keeps the scalar fields parsed the same way for full and
        // common-only conversions.
        Resort poi = toResortCommon(json);

        // テーブル情報をセット
        LinkedHashMap<String, String> tableList = new LinkedHashMap<String, String>();
        JSONArray infos;
        // Without table_info the map stays empty. LinkedHashMap keeps the array's order; a
        // repeated name keeps its first position but takes the later value.
        if (json.has("table_info")) {
            infos = json.getJSONArray("table_info");
            for (int i = 0; i < infos.length(); i++) {
                JSONObject info = infos.getJSONObject(i);
                tableList.put(info.getString("name"), info.getString("value"));
            }
        }
        poi.setTableInfo(tableList);
        
        // フォト情報をセット
        List<Photo> photos = new ArrayList<Photo>();
                JSONArray photoJsons;
        // A missing photo_data leaves an empty list, so setPhotos, like setTableInfo, never
        // receives null.
        if (json.has("photo_data")) {
            photoJsons = json.getJSONArray("photo_data");
            for (int i = 0; i < photoJsons.length(); i++) {
                JSONObject photoJson = photoJsons.getJSONObject(i);
                photos.add(PhotoJSONConverter.toPhoto(photoJson));
            }
        }
        poi.setPhotos(photos);

        return poi;
    }

    /**
     * JSONから{@link Resort}を作成する(共通項目のみ)
     * @param json 指定のJSON
     * @return {@link Resort}
     * @throws JSONException 
     */
    public static Resort toResortCommon(JSONObject json) throws JSONException {
        Resort poi = new Resort();

        poi.setId(json.getString("poi_id"));
        poi.setName(json.getString("poi_name"));
        poi.setCoordinate(CoordinateJSONConverter.extracteCoordinate(json));
        poi.setContentDivision(json.getString("cont_division"));

        // Only the value 1 counts as true; a missing flag defaults to 0, and a value such as 2 is
        // also false.
        poi.setIsCollection(json.optInt("collection_flg", 0) == 1);

        poi.setGenreId(json.getString("genre_cd"));
        poi.setGenreName(json.getString("genre_category"));
        // Missing optional text fields become empty strings rather than null.
        poi.setDescription(json.optString("introduction"));
        poi.setTelNo(json.optString("tel"));
        poi.setWikiUrl(json.optString("wiki_url"));
        poi.setStayTime(json.optString("stay_time"));
        poi.setZipCode(json.optString("zip_code"));
        poi.setAddress(json.optString("address"));

        poi.setPinType(json.getInt("pin_type"));

        return poi;
    }
}
