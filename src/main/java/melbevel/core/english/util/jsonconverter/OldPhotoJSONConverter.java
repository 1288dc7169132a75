/*
 * Builds an OldPhoto whose only field set here is the description, taken from
 * photo_detail.commentary when photo_detail is present; PhotoJSONConverter.toPhoto adds the common
 * fields afterwards.
 */
package melbevel.core.english.util.jsonconverter;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.OldPhoto;
import melbevel.core.english.util.GetNewString;

public final class OldPhotoJSONConverter {

	public static OldPhoto toOldPhoto(JSONObject photoJson) throws JSONException {
		OldPhoto photo = new OldPhoto();
		if (!photoJson.isNull("photo_detail")) {
			photo.setDescription(GetNewString.get(photoJson.getJSONObject("photo_detail").optString("commentary")));
		}
		return photo;
	}
}
