/*
 * Turns one marker entry of a POI list response into a MarkerPoi bound to the given Android
 * context; coordinates are required through CoordinateJSONConverter, while cont_division and
 * genre_cd become empty strings when missing.
 */
package melbevel.core.english.util.jsonconverter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.map.poi.MarkerPoi;

public class GetMarkerPoiListJSONConverter {

	private static final String CONT_DIVISION = "cont_division";

	private static final String GENRE_CODE = "genre_cd";

	public static MarkerPoi toMarkerPoi(JSONObject json, Context context) throws JSONException {
		MarkerPoi ret = new MarkerPoi(context);
		ret.setCoordinate(CoordinateJSONConverter.extracteCoordinate(json));
		ret.setContDivision(json.optString(CONT_DIVISION));
		ret.setGenreCode(json.optString(GENRE_CODE));
		return ret;
	}
}
