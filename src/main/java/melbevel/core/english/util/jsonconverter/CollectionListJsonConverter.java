/*
 * Produces one CollectionList summary for each element of the required collection_data array. Each
 * summary gets five required strings and up to three optional fields.
 */
package melbevel.core.english.util.jsonconverter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.CollectionList;

public class CollectionListJsonConverter {

    public static List<CollectionList> toCollectionList(JSONObject json) throws JSONException, ParseException {
        List<CollectionList> collectionLists = new ArrayList<>();

        // A missing collection_data key throws JSONException; an empty array yields an empty list.
        JSONArray lists = json.getJSONArray("collection_data");

        int itemNum = lists.length();
        for(int i=0; i<itemNum; i++){
            JSONObject item = lists.getJSONObject(i);
            CollectionList data = new CollectionList();
            data.setId(item.getString("collection_id"));
            data.setName(item.getString("collection_name"));
            data.setIntroduction(item.getString("introduction"));
            data.setPhotoId(item.getString("photo_id"));
            data.setThumbnailUri(item.getString("photo_url"));

            // did, badge_cnt and poi_cnt are read only when present. An absent key leaves that
            // property as the model initialises it, instead of throwing.
            if(item.has("did")) {
                data.setDid(item.getString("did"));
            }
            if(item.has("badge_cnt")){
                data.setCheckInCount(item.getInt("badge_cnt"));
            }
            if(item.has("poi_cnt")){
                data.setPoiCount(item.getInt("poi_cnt"));
            }
            collectionLists.add(data);
        }
        return collectionLists;
    }

}
