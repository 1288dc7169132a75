/*
 * Converts my-page visit log arrays into model lists. toVisitLogListMonth makes one VisitLogMonth
 * per element, with its year_month and optional photo. toVisitLogDetail makes one VisitLogDetail
 * per element, holding a parsed registration time and a KankoPoiView built on the given context
 * that carries the place and its ModernPhoto.
 */
package melbevel.core.english.util.jsonconverter;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.map.poi.KankoPoiView;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.mypage.VisitLogDetail;
import melbevel.core.english.mypage.VisitLogMonth;

public class MyPageJSONConverter {

	public static List<VisitLogMonth> toVisitLogListMonth(JSONArray arrayJson) throws JSONException{
		List<VisitLogMonth> list = new ArrayList<VisitLogMonth>();
		for (int i = 0; i < arrayJson.length(); i++) {
			JSONObject logJson = arrayJson.getJSONObject(i);
			VisitLogMonth log = new VisitLogMonth();
			log.setDate(logJson.getString("year_month"));
			log.setPhotoId(logJson.optString("photo_id"));
			log.setPhotoUrl(logJson.optString("photo_url"));
			list.add(log);
		}
		return list;
	}

	@SuppressLint("SimpleDateFormat")
	public static List<VisitLogDetail> toVisitLogDetail(JSONArray arrayJson
			,Context context) throws JSONException{
		List<VisitLogDetail> list = new ArrayList<VisitLogDetail>();
		for (int i = 0; i < arrayJson.length(); i++) {
			// Only a ParseException from regist_date is caught here. That element is skipped and
			// later ones still convert, whereas a JSONException ends the whole call.
			try {
				JSONObject logJson = arrayJson.getJSONObject(i);
				VisitLogDetail log = new VisitLogDetail();
				log.setDid(logJson.getString("did"));
				log.setComment(logJson.optString("comment"));
				// regist_date is read as year, month, day, hour, minute and second with no
				// separators; a value the pattern cannot parse drops the entry.
				log.setDate(new SimpleDateFormat("yyyyMMddHHmmss").parse(logJson.getString("regist_date")));

				KankoPoiView poi = new KankoPoiView(context);
				// The view id is the element's index in the input array, so skipped entries leave
				// gaps in the ids.
				poi.setId(i);
				poi.setPoiId(logJson.getString("poi_id"));
				poi.setName(logJson.getString("poi_name"));

				ModernPhoto photo = new ModernPhoto();
				photo.setId(logJson.optString("photo_id"));
				photo.setPhotoUrl(logJson.optString("photo_url"));
				photo.setName(logJson.optString("photo_name"));
				poi.setPhoto(photo);
				log.setPoi(poi);
				list.add(log);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		return list;
	}

}
