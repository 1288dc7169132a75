/*
 * Maps check-in list entries onto Resort objects, and the array method hands each element to the
 * single-object method.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Resort;

public class CheckInListItemJSONConverter {

    public static Resort toCheckInListItem(JSONObject json) throws JSONException {
        Resort item = new Resort();
        item.setId(json.getString("poi_id"));
        item.setName(json.getString("poi_name"));
        item.setContentDivision(json.getString("cont_division"));
        // These integer flags count as true only when they equal 1; 0 or any other value gives
        // false.
        item.setIsCollection(json.getInt("collection_flg") == 1);
        // Only icon_id and icon_url are optional; any other missing key throws JSONException,
        // which aborts the whole list conversion.
        item.setIconId(json.optString("icon_id"));
        item.setIconUrl(json.optString("icon_url"));
        item.setChecked(json.getInt("checkin_flg") == 1);
        item.setDistance(json.getInt("distance"));
        item.setPinType(json.getInt("pin_type"));

        return item;
    }

    public static List<Resort> toCheckInListItems(JSONArray json) throws JSONException {
        List<Resort> itemList = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jItem = json.getJSONObject(i);
            itemList.add(CheckInListItemJSONConverter.toCheckInListItem(jItem));
        }
        return itemList;
    }
}
