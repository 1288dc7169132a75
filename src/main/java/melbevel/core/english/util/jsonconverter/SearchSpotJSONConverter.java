/*
 * Turns a spot search response into a SearchSpot: three counts are always read, and the top POI
 * and two optional candidate arrays are converted only when search_cnt is positive. A top POI
 * whose cont_type is KNK_ZPOI_ENG goes through toNormalPoi and any other through
 * toStationBasicPoi; possibly_st_data elements always use the station builder and
 * possibly_poi_data elements the normal one. Both builders derive the content division from
 * cont_type through convert and set non-null table and photo collections.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.map.SearchSpot;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.Resort;

/**
 * {@link SearchSpot}のJSONコンバータ
 *
 */
public class SearchSpotJSONConverter {

    /**
     * JSONから{@link SearchSpot}を作成する
     * @param json 指定のJSON
     * @return　{@link SearchSpot}
     * @throws JSONException 
     */
    public static SearchSpot toSearchSpot(JSONObject json) throws JSONException {
        SearchSpot result = new SearchSpot();

        result.setAllCnt(json.getInt("search_cnt"));
        result.setSpotsCnt(json.getInt("possibly_st_cnt"));
        result.setPoisCnt(json.getInt("possibly_poi_cnt"));
        
        // With a count of 0 or below the result carries counts only, and top_poi_data need not be
        // present.
        if(result.getAllCnt() > 0) {
            JSONObject topPoiJson = json.getJSONObject("top_poi_data");
            Resort topPoi;
            if(topPoiJson.getString("cont_type").equals("KNK_ZPOI_ENG")) {
                topPoi = toNormalPoi(topPoiJson);
            } else {
                topPoi = toStationBasicPoi(topPoiJson);
            }
            result.setTopPoi(topPoi);
            
            // isNull is true for an absent key as well as for an explicit JSON null, so either
            // case skips the list.
            if(!json.isNull("possibly_st_data")) {
                JSONArray spots = json.getJSONArray("possibly_st_data");
                int l =spots.length(); 
                for(int i = 0; i < l; i++) {
                    JSONObject spotJson = spots.getJSONObject(i);
                    result.AddSpot(toStationBasicPoi(spotJson));
                }
            }
            
            if(!json.isNull("possibly_poi_data")) { 
                JSONArray pois = json.getJSONArray("possibly_poi_data");
                int l =pois.length(); 
                for(int i = 0; i < l; i++) {
                    JSONObject poiJson = pois.getJSONObject(i);
                    result.AddPoi(toNormalPoi(poiJson));
                }
            }
        }

        return result;
    }
    
    /**
     * 駅系コンテンツ情報から基本情報を作成する
     * @param json 駅系コンテンツ情報JSON
     * @return Resort
     * @throws JSONException 
     */
    private static Resort toStationBasicPoi(final JSONObject json) throws JSONException {
        Resort result = new Resort();

        result.setContType(json.getString("cont_type"));
        result.setContentDivision(convert(result.getContType()));
        // Station entries may omit poi_id; the id is then left unset.
        if(json.has("poi_id")) {
            result.setId(json.getString("poi_id"));
        }
        result.setName(json.getString("poi_name"));

        Coordinate coordinate = new Coordinate();
        // lttd and lgtd are read as ints straight from this object, unlike normal POIs, which go
        // through CoordinateJSONConverter.
        coordinate.setLat(json.getInt("lttd"));
        coordinate.setLon(json.getInt("lgtd"));
        result.setCoordinate(coordinate);

        result.setPinType(json.getInt("pin_type"));
        
        result.setTableInfo(new LinkedHashMap<String, String>());
        result.setPhotos(new ArrayList<Photo>());

        return result;
    }
    
    /**
     * 通常のPOI情報から基本情報を作成する
     * @param json 通常のPOI情報JSON
     * @return Resort
     * @throws JSONException 
     */
    private static Resort toNormalPoi(final JSONObject json) throws JSONException {
        Resort result = new Resort();

        result.setId(json.getString("poi_id"));
        result.setName(json.getString("poi_name"));
        result.setContType(json.getString("cont_type"));

        result.setCoordinate(CoordinateJSONConverter.extracteCoordinate(json));

        result.setAddress(json.optString("address"));
        result.setPinType(json.getInt("pin_type"));
        result.setContentDivision(convert(result.getContType()));
        // optInt gives 0 for a missing stay_time, so the string becomes "0"; a value of 30 becomes
        // "30".
        result.setStayTime(String.valueOf(json.optInt("stay_time")));
        result.setTableInfo(new LinkedHashMap<String, String>());
        
        List<Photo> photos = new ArrayList<Photo>();
        // photo_data is a single object here, not an array as in ResortJSONConverter, so the list
        // holds zero or one ModernPhoto.
        if(json.has("photo_data")) {
            ModernPhoto p = new ModernPhoto();
            PhotoJSONConverter.toPhotoCommon(json.getJSONObject("photo_data"), p);
            photos.add(p);
        }
        result.setPhotos(photos);

        return result;
    }

    /**
     * ContTypeからContDivisionを算出する
     * @param contType 指定のcont_type
     * @return cont_division
     */
    private static String convert(final String contType) {
        // Only these three types pass through unchanged; any other cont_type maps to an empty
        // content division.
        if(contType.equals("KNK_ZPOI_ENG") || contType.equals("BIDX_EKI") || contType.equals("ZIDX_ZPOI")) {
            return contType;
        } else {
            return ""; 
        }
    }
}
