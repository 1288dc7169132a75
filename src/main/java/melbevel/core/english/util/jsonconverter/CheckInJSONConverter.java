/*
 * Turns one check-in response object into a CheckIn that holds a Resort and, optionally, a
 * Collection, all built from the same flat set of keys. The coordinate, POI name, area and genre
 * are read once and reused by the photo, the resort and the collection. The resort is always
 * built. The collection is built only when the status is nonzero, and that path also marks the
 * resort checked and copies the result image fields onto the CheckIn.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.CheckIn;
import melbevel.core.english.model.Collection;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.Resort;

public class CheckInJSONConverter {

    public static CheckIn toCheckIn(JSONObject json) throws JSONException {
        CheckIn in = new CheckIn();
        in.setDid(json.getString("did"));
        in.setResultStatus(json.getInt("status"));

        Coordinate coord = null;
        // Only lttd is tested here, so if lttd exists then lgtd must exist too or getInt throws.
        // Without lttd, the photo and the resort both get a null coordinate.
        if (json.has("lttd")) {
            coord = new Coordinate();
            coord.setLat(json.getInt("lttd"));
            coord.setLon(json.getInt("lgtd"));
        }

        String poiName = json.getString("poi_name");
        String areaCd = json.getString("area_cd");
        String areaName = json.getString("area_name");
        String genreCd = json.getString("genre_cd");
        String genreCategory = json.getString("genre_category");

        List<Photo> photos = new ArrayList<>();
        // The response carries at most one photo; without photo_id the resort gets an empty list,
        // not null.
        if (json.has("photo_id")) {
            ModernPhoto photo = new ModernPhoto();
            photo.setId(json.getString("photo_id"));
            photo.setName(poiName);
            photo.setPhotoUrl(json.getString("photo_url"));
            photo.setCoordinate(coord);
            photo.setInfoType(json.getString("info_type"));
            photo.setAreaCode(areaCd);
            photo.setAreaName(areaName);
            photo.setGenreCode(genreCd);
            photo.setGenreCategory(genreCategory);
            photos.add(photo);
        }

        Resort poi = new Resort();
        poi.setId(json.getString("poi_id"));
        poi.setName(poiName);
        poi.setContentDivision(json.getString("cont_division"));
        poi.setGenreId(genreCd);
        poi.setGenreName(genreCategory);
        poi.setIconId(json.optString("icon_id"));
        poi.setIconUrl(json.optString("icon_url"));
        poi.setCoordinate(coord);
        poi.setPhotos(photos);
        poi.setPinType(json.getInt("pin_type"));
        poi.evalIsCollection();

        Collection collection = null;
        // A status of 0 skips this block and leaves collection null; any other status requires
        // collection_data and its did, photo, count and result image keys.
        if(in.getResultStatus() != 0){
            JSONObject collectionJson = json.getJSONObject("collection_data");
            collection = new Collection();
            // The area code doubles as the collection id, so the resort's collectionId ends up
            // equal to area_cd.
            collection.setId(areaCd);
            collection.setName(areaName);
            poi.setChecked(true);
            poi.setCollectionId(collection.getId());
            collection.setDid(collectionJson.getString("did"));
            collection.setRepresentativePhotoId(collectionJson.getString("photo_id"));
            collection.setRepresentativePhotoUrl(collectionJson.getString("photo_url"));
            int poiCnt = collectionJson.getInt("poi_cnt");
            int checkedCnt = collectionJson.getInt("badge_cnt");
            List<Resort> poiList = new ArrayList<>();
            // Creates poi_cnt placeholder resorts and marks the first badge_cnt of them checked.
            // For example, poi_cnt 5 and badge_cnt 2 give two checked and three unchecked. A
            // badge_cnt at or above poi_cnt marks all of them, and a poi_cnt of zero or less gives
            // an empty list.
            for(int i=0; i<poiCnt; i++){
                Resort subPoi = new Resort();
                if(i < checkedCnt){
                    subPoi.setChecked(true);
                }
                poiList.add(subPoi);
            }
            collection.setResorts(poiList);

            in.setResultImgId(collectionJson.getString("result_img_id"));
            in.setResultImgUrl(collectionJson.getString("result_img_url"));
        }

        in.setResort(poi);
        in.setCollection(collection);

        return in;
    }

}
