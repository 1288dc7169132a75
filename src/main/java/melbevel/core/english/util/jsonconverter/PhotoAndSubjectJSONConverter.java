/*
 * Pairs a photo with the place it shows. toPhotoAndSubject parses the photo via
 * PhotoJSONConverter.toPhoto and then uses info_type to build the subject from poi_detail: a
 * Resort for "0", a Gourmet otherwise. toPhotoAndSubjectList applies it to each array element in
 * order.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.Kanko;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;

public class PhotoAndSubjectJSONConverter {

	public static PhotoAndSubject toPhotoAndSubject(
			JSONObject photoAndSubjectJson) throws JSONException {
		Photo photo = PhotoJSONConverter.toPhoto(photoAndSubjectJson);
		Kanko kanko;

		String infoType = photoAndSubjectJson.getString("info_type");
		// Any info_type other than "0" takes the Gourmet branch.
		if ("0".equals(infoType)) {
			// 観光
			JSONObject resortJson = photoAndSubjectJson.getJSONObject("poi_detail");
			Resort resort = new Resort();
			resort.setId(resortJson.getString("poi_id"));
			resort.setName(resortJson.getString("poi_name"));
			// In both branches cont_division is read from the outer object, not from poi_detail.
			resort.setContentDivision(photoAndSubjectJson.getString("cont_division"));
			resort.setPinType(resortJson.optInt("pin_type", 3));
			// A missing stay_time becomes the string "0".
			resort.setStayTime(String.valueOf(resortJson.optInt("stay_time")));
			// Coordinates are only read when poi_detail has lttd; otherwise none is set here.
			if (resortJson.has("lttd")) {
				resort.setCoordinate(CoordinateJSONConverter.extracteCoordinate(resortJson));
			}
			resort.evalIsCollection();
			kanko = resort;
		} else {
			// グルメ
			JSONObject gtabiJson = photoAndSubjectJson.getJSONObject("poi_detail");
			Gourmet grm = new Gourmet();
			grm.setId(gtabiJson.getString("poi_id"));
			grm.setName(gtabiJson.getString("poi_name"));
			grm.setContentDivision(photoAndSubjectJson.getString("cont_division"));
			kanko = grm;
		}

		PhotoAndSubject photoAndSubject = new PhotoAndSubject(photo, kanko);
		return photoAndSubject;
	}

	public static List<PhotoAndSubject> toPhotoAndSubjectList(
			JSONArray photoAndSubjectJsonArray) throws JSONException {
		List<PhotoAndSubject> photoAndSubjects = new ArrayList<PhotoAndSubject>();
		int count=photoAndSubjectJsonArray.length();
		// One failing element makes the whole call throw, and no partial list is returned.
		for (int i=0; i<count; i++) {
			JSONObject photoAndSubjectJson = (JSONObject) photoAndSubjectJsonArray.getJSONObject(i);
			PhotoAndSubject photoAndSubject = toPhotoAndSubject(photoAndSubjectJson);
			photoAndSubjects.add(photoAndSubject);
		}
		return photoAndSubjects;
	}
}
