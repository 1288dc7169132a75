/*
 * Builds Photo objects from photo JSON. toPhoto picks the subtype from photo_detail_type and lets
 * ModernPhotoJSONConverter or OldPhotoJSONConverter fill the subtype fields. It then runs
 * toPhotoCommon for the fields every Photo shares; toPhotoCommon is public and fills an existing
 * Photo.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.Photo;
import melbevel.core.english.util.GetNewString;

public final class PhotoJSONConverter {

	public static Photo toPhoto(JSONObject photoJson) throws JSONException {
		Photo photo;
		// "0" selects a ModernPhoto and any other value an OldPhoto; when the key is absent or
		// null, a plain ModernPhoto is used without its detail fields.
		if(!photoJson.isNull("photo_detail_type")) {
			if ("0".equals(photoJson.getString("photo_detail_type"))) {
				photo = ModernPhotoJSONConverter.toModernPhoto(photoJson);
			} else {
				photo = OldPhotoJSONConverter.toOldPhoto(photoJson);
			}
		} else {
			photo = new ModernPhoto();
		}
		toPhotoCommon(photoJson, photo);
		return photo;
	}

	/**
	 * Photoクラス共通情報の設定を行う
	 *
	 * @param photoJson
	 * @param photo
	 * @throws JSONException
	 */
	public static void toPhotoCommon(JSONObject photoJson, Photo photo) throws JSONException {
		// photo_id, photo_name, genre_cd, genre_category, info_type and photo_url are required.
		// The rest fall back to empty strings, or to 0 for the two flags.
		photo.setId(GetNewString.get(photoJson.getString("photo_id")));
		photo.setName(GetNewString.get(photoJson.getString("photo_name")));
		photo.setNameKana(GetNewString.get(photoJson.optString("photo_name_kana")));
		photo.setAreaCode(GetNewString.get(photoJson.optString("area_cd")));
		photo.setAreaName(GetNewString.get(photoJson.optString("area_name")));
		photo.setGenreCode(GetNewString.get(photoJson.getString("genre_cd")));
		photo.setGenreCategory(GetNewString.get(photoJson.getString("genre_category")));
		photo.setInfoType(GetNewString.get(photoJson.getString("info_type")));
		photo.setPhotoDetailType(GetNewString.get(photoJson.optString("photo_detail_type")));
		photo.setPhotoUrl(GetNewString.get(photoJson.getString("photo_url")));
		photo.setCopyright(GetNewString.get(photoJson.optString("copyright")));
		photo.setAttrFlg(photoJson.optInt("attr_flg"));
		photo.setPointFlg(photoJson.optInt("point_flg"));

		// The table stays empty unless photo_detail is an object holding a table_info array.
		// Entries keep array order, and a repeated name keeps its first position with the last
		// value.
		LinkedHashMap<String, String> tableList  = new LinkedHashMap<String, String>();
		JSONObject detailJson = photoJson.optJSONObject("photo_detail");
		if (detailJson != null) {
			JSONArray tableJson = detailJson.optJSONArray("table_info");
			if (tableJson != null) {
				for (int i = 0; i < tableJson.length(); i++) {
					JSONObject itemJson = tableJson.getJSONObject(i);
					tableList.put(GetNewString.get(itemJson.getString("name")), GetNewString.get(itemJson.getString("value")));
				}
			}
		}
		photo.setTableInfo(tableList);
	}
}
