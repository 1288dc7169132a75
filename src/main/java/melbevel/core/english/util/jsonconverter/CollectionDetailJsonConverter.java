/*
 * Converts a collection detail response into a Collection that holds its POIs as Resort objects
 * and its gourmet entries as Gourmet objects. Top-level fields are read first because each POI
 * copies the collection id and name and is compared against rep_poi_id. Both arrays are optional:
 * when poi_data or gtabi_data is absent, the matching list is empty rather than null. The
 * top-level detail_type decides whether gourmet entries receive webto_url.
 */
package melbevel.core.english.util.jsonconverter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Collection;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.Resort;

public class CollectionDetailJsonConverter {

    public static Collection toCollectionDetail(JSONObject json) throws JSONException, ParseException {
        Collection collection = new Collection();
        collection.setId(json.getString("collection_id"));
        collection.setName(json.getString("collection_name"));
        collection.setCategoryId(json.getString("category_id"));
        collection.setCategoryName(json.getString("category_name"));
        collection.setRepresentativePhotoId(json.getString("photo_id"));
        collection.setRepresentativePhotoUrl(json.getString("photo_url"));
        collection.setDescription(json.getString("introduction"));
        collection.setCommentary(json.getString("commentary"));
        collection.setDocumentImageId(json.getString("docimg_id"));
        collection.setDocumentImageUrl(json.getString("docimg_url"));
        collection.setImplantUrl(json.optString("implant_url"));
        collection.setDetailType(json.getInt("detail_type"));
        collection.setMapUrl(json.optString("map_url"));
        collection.setTryNum(json.getInt("partici_num"));
        collection.setClearNum(json.getInt("complete_num"));
        // Kept in a local so that each POI below can be compared with it to flag the collection's
        // representative POI.
        String representativePoiId = json.getString("rep_poi_id");
        collection.setRepresentativePoiId(representativePoiId);
        collection.setPoiListTitle(json.getString("poi_list_title"));

        // PoiData
        JSONArray poiDataArray = json.optJSONArray("poi_data");
        List<Resort> poiList = new ArrayList<>();
        if (poiDataArray != null) {
            int poiNum = poiDataArray.length();
            for (int i = 0; i < poiNum; i++) {
                JSONObject poiData = poiDataArray.getJSONObject(i);

                Resort poi = new Resort();
                String poiId = poiData.getString("poi_id");
                poi.setId(poiId);
                poi.setName(poiData.getString("poi_name"));
                poi.setIsCollectionRepPoi(poiId.equals(representativePoiId));
                poi.setCollectionId(collection.getId());
                // Every POI in this response is flagged as a collection member and tied to this
                // collection id. The check-in list converter instead takes this flag from
                // collection_flg.
                poi.setIsCollection(true);
                poi.setContentDivision(poiData.getString("cont_division"));
                poi.setGenreName(poiData.getString("genre_category"));
                poi.setGenreId(poiData.getString("genre_cd"));
                poi.setPinType(poiData.getInt("pin_type"));

                // Coordinate
                Coordinate coord = CoordinateJSONConverter.extracteCoordinate(poiData);
                poi.setCoordinate(coord);

                // 写真.
                ModernPhoto photo = new ModernPhoto();
                List<Photo> photoList = new ArrayList<>();
                photo.setId(poiData.optString("photo_id"));
                photo.setName(poi.getName());
                // The photo's area fields take the collection id and name; the check-in converter
                // fills the same fields from area_cd and area_name.
                photo.setAreaCode(collection.getId());
                photo.setAreaName(collection.getName());
                photo.setGenreCode(poi.getGenreId());
                photo.setGenreCategory(poi.getGenreName());
                photo.setPhotoUrl(poiData.optString("photo_url"));
                photo.setRepresent(true);
                photo.setInfoType("0");

                photoList.add(photo);
                poi.setPhotos(photoList);
                // The POI's representative photo id is copied from the photo just built, so the
                // two always match.
                poi.setRepresentativePhotoId(photo.getId());

                // アイコン.
                poi.setIconId(poiData.getString("icon_id"));
                // Unlike the check-in converters, icon_id and icon_url are required here, and a
                // missing one throws.
                poi.setIconUrl(poiData.getString("icon_url"));

                // チェックイン済みかどうか
                poi.setChecked(
                        poiData.optInt(
                                "checkin_flg",
                                0
                        ) == 1
                );

                poiList.add(poi);
            }
        }
        collection.setResorts(poiList);

        // Gurutabi data.
        collection.setGourmetsCnt(json.getInt("gtabi_cnt"));
        // gtabi_cnt is stored exactly as sent and is not checked against how many gtabi_data
        // entries are parsed below.
        collection.setGtabiListTitle(json.getString("gtabi_list_title"));

        JSONArray gurutabiDataArray = json.optJSONArray("gtabi_data");
        List<Gourmet> gurutabiList = new ArrayList<>();
        if(gurutabiDataArray != null) {
            int gurutabiNum = gurutabiDataArray.length();
            for (int i = 0; i < gurutabiNum; i++) {
                JSONObject gurutabiData = gurutabiDataArray.getJSONObject(i);

                Gourmet grm = new Gourmet();
                grm.setId(gurutabiData.getString("gtabi_id"));
                grm.setName(gurutabiData.getString("gtabi_name"));
                grm.setDescription(gurutabiData.optString("introduction"));
                grm.setRepresentativePhotoId(gurutabiData.optString("photo_id"));
                grm.setRepresentativePhotoUrl(gurutabiData.optString("photo_url"));
                // detail_type is read again from the top-level object for every entry. Only the
                // value 1 sets webto_url; otherwise the field is left untouched on the Gourmet.
                if(json.getInt("detail_type") == 1){
                    grm.setFieldWebtoUrl(gurutabiData.optString("webto_url"));
                }
                gurutabiList.add(grm);
            }
        }
        collection.setGourmets(gurutabiList);

        return collection;

    }


}
