/*
 * Converts the collection_data array of a my-page badge response into Collection objects in array
 * order, reading the id, name, icon URL and the integer badge_sts as the try status.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Collection;

public class MyPageBadgeJSONConverter {

	public static List<Collection> toMyAreaBagde(JSONObject myAreaBadgeJson) throws JSONException{
		List<Collection> collections = new ArrayList<Collection>();
		JSONArray myAreaBadgesJson = myAreaBadgeJson.getJSONArray("collection_data");
		// All four keys are required, so one incomplete badge makes the whole call throw
		// JSONException.
		for (int i=0, count=myAreaBadgesJson.length(); i<count; i++) {
			JSONObject areaBadge = myAreaBadgesJson.getJSONObject(i);
			Collection col = new Collection();
			col.setId(areaBadge.getString("collection_id"));
			col.setName(areaBadge.getString("collection_name"));
			col.setRepresentativeIconUrl(areaBadge.getString("icon_url"));
			col.setTryStatus(areaBadge.getInt("badge_sts"));
			collections.add(col);
		}
		return collections;
	}
}
