/*
 * Builds a KankoPoiView map item for the given context from one POI object. It reads the identity,
 * category, address, collection, icon and stay-time fields, an integer position and a pin kind,
 * from which the pin type is then evaluated. A nested photo_data with a photo_detail_type is
 * converted through PhotoJSONConverter.toPhoto.
 */
package melbevel.core.english.util.jsonconverter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.map.poi.KankoPoiView;
import melbevel.core.english.util.GetNewString;

public class PoiJSONConverter {
	
	public static KankoPoiView toKankoPoiView(JSONObject poiJson, Context context) throws JSONException {
		KankoPoiView poi = new KankoPoiView(context);
		poi.setPoiId(GetNewString.get(poiJson.getString("poi_id")));
		poi.setName(GetNewString.get(poiJson.getString("poi_name")));
		poi.setNameKana(GetNewString.get(poiJson.getString("poi_name_kana")));
		poi.setContDivision(GetNewString.get(poiJson.getString("cont_division")));
		poi.setCollectionFlg(poiJson.optInt("collection_flg"));
		poi.setGenreCode(GetNewString.get(poiJson.optString("genre_cd")));
		poi.setGenreCategory(GetNewString.get(poiJson.getString("genre_category")));
		poi.setZipCode(GetNewString.get(poiJson.optString("zip_code")));
		poi.setAddress(GetNewString.get(poiJson.optString("address")));
		poi.setCollectionId(GetNewString.get(poiJson.optString("coll_id")));
		// Longitude is passed first, then latitude; both are required and read with getInt.
		poi.setPosition(poiJson.getInt("lgtd"), poiJson.getInt("lttd"));
		poi.setStayTime(GetNewString.get(poiJson.optString("stay_time")));
		poi.setIconId(GetNewString.get(poiJson.optString("icon_id")));
		poi.setIconUrl(GetNewString.get(poiJson.optString("icon_url")));
		poi.setPinKind(poiJson.getInt("pin_type"));
		poi.evalPinType();

		// photo_dataを参照し、写真情報を取得。
		if (!poiJson.isNull("photo_data")) {
			JSONObject photoJson = poiJson.getJSONObject("photo_data");
			// Without photo_detail_type the POI is left without a photo, rather than getting a
			// plain ModernPhoto.
			if(!photoJson.isNull("photo_detail_type")) {
				poi.setPhoto(PhotoJSONConverter.toPhoto(photoJson));
			}
		}

		return poi;
	}
}
