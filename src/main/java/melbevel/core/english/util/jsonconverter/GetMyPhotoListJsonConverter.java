/*
 * Converts the user's photo list response into FavoritePhoto entries, one per element of the
 * photo_data array, in array order. Each element carries both a photo and the place it was taken,
 * so a ModernPhoto and a Resort are filled from the same flat object and paired with its did. A
 * missing did, photo_id, photo_url or photo_name aborts the whole conversion with JSONException.
 */
package melbevel.core.english.util.jsonconverter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.FavoritePhoto;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.Resort;

public class GetMyPhotoListJsonConverter {

	public static List<FavoritePhoto> toMyPhotoList(
			JSONObject myPhotoListJson) throws JSONException, ParseException {
		List<FavoritePhoto> list = new ArrayList<FavoritePhoto>(); 
		// A missing photo_data key throws; an empty array yields an empty list.
		JSONArray lists = myPhotoListJson.getJSONArray("photo_data");
        int itemNum = lists.length();
        for (int i = 0; i < itemNum; i++) {
            JSONObject itemJson = (JSONObject) lists.getJSONObject(i);
            String did = itemJson.getString("did");
            ModernPhoto photo = new ModernPhoto();
            photo.setId(itemJson.getString("photo_id"));
            photo.setPhotoUrl(itemJson.getString("photo_url"));
            photo.setName(itemJson.getString("photo_name"));
            photo.setNameKana(itemJson.optString("photo_name_kana"));
            Resort resort = new Resort();
            // Place fields are optional: absent ones become empty strings, and coordinates are
            // read with the lenient optExtracteCoordinate.
            resort.setId(itemJson.optString("poi_id"));
            resort.setName(itemJson.optString("poi_name"));
            resort.setNameKana(itemJson.optString("poi_name_kana"));
            resort.setCoordinate(CoordinateJSONConverter.optExtracteCoordinate(itemJson));
            resort.setAddress(itemJson.optString("address"));
            resort.setAddressCode(itemJson.optString("address_cd"));
            resort.setContentDivision(itemJson.optString("cont_division"));
            resort.setTelNo(itemJson.optString("tel"));
            list.add(new FavoritePhoto(did, photo, resort));
        }
        return list;
	}
}
