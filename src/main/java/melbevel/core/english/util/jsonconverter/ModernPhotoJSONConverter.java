/*
 * Fills the ModernPhoto-specific fields of a photo response; PhotoJSONConverter.toPhoto calls it
 * and then adds the common fields.
 */
package melbevel.core.english.util.jsonconverter;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.ModernPhoto;

public class ModernPhotoJSONConverter {

	public static ModernPhoto toModernPhoto(JSONObject photoJson) throws JSONException {
		ModernPhoto photo = new ModernPhoto();
		// A missing represent_flg counts as representative; any value other than 1, such as 0,
		// marks the photo as not representative.
		photo.setRepresent(photoJson.optInt("represent_flg", 1) == 1);
		if (!photoJson.isNull("photo_detail")) {
			JSONObject detailJson = photoJson.getJSONObject("photo_detail");
			photo.setCoordinate(CoordinateJSONConverter.extracteCoordinate(detailJson));
		}
		if (!photoJson.isNull("poi_detail")) {
			photo.setStayTime(photoJson.getJSONObject("poi_detail").optInt("stay_time", 0));
		}
		return photo;
	}
}
