/*
 * Builds one tour's detail from a flat JSON object. `create` reads the header fields first, then
 * the start point, then a run of numbered waypoints, then the goal point, filling `Route` objects
 * as it goes. The constructor prepares empty start, goal and waypoint containers, and `create`
 * fills them in place. Required keys are read with `getString` or `getInt`, which throw
 * `JSONException` when a key is absent. Optional keys use `optString` and `optInt`, which fall
 * back to an empty string, 0, or the given default. The spot count is set once, at the end of
 * `create`, from the waypoint list size.
 */
package melbevel.core.english.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key constants are JSON field names. Waypoint keys are prefixes that `create` completes with
 * a 1-based index, so `way_nm` plus 2 gives `way_nm2`. No start keys exist for fare, time,
 * distance or navitype, and `create` reads none of these for the start.
 */
public class TourDetail {

	/** navitype */
	public static final String NAVI_TYPE = "navitype";
	/** 経由地 navitype */
	public static final String BASE_WAY_NAVI_TYPE = "way_navitype";
	/** 終着地 navitype */
	public static final String ED_NAVI_TYPE = "ed_navitype";
	/** 経由地 photo_name */
	public static final String BASE_WAY_PHOTO_NAME = "way_photo_name";
	/** 始点 photo_name */
	public static final String ST_PHOTO_NAME = "st_photo_name";
	/** 終点 photo_name */
	public static final String ED_PHOTO_NAME = "ed_photo_name";
	/** 経由地 photo_name_kana */
	public static final String BASE_WAY_PHOTO_NAME_KANA = "way_photo_name_kana";
	/** 始点 photo_name_kana */
	public static final String ST_PHOTO_NAME_KANA = "st_photo_name_kana";
	/** 終点 photo_name_kana */
	public static final String ED_PHOTO_NAME_KANA = "ed_photo_name_kana";
	/** 経由地 photo_id */
	public static final String BASE_WAY_PHOTO_ID = "way_photo_id";
	/** 始点 photo_id */
	public static final String ST_PHOTO_ID = "st_photo_id";
	/** 終点 photo_id */
	public static final String ED_PHOTO_ID = "ed_photo_id";
	/** 経由地 poi_id */
	public static final String BASE_WAY_POI_ID = "way_poi_id";
	/** 始点 poi_id */
	public static final String ST_POI_ID = "st_poi_id";
	/** 終点 poi_id */
	public static final String ED_POI_ID = "ed_poi_id";
	/** 経由地 area_cd */
	public static final String BASE_WAY_AREA_CD = "way_area_cd";
	/** 始点 area_cd */
	public static final String ST_AREA_CD = "st_area_cd";
	/** 終点 area_cd */
	public static final String ED_AREA_CD = "ed_area_cd";
	/** 経由地 area_name */
	public static final String BASE_WAY_AREA_NAME = "way_area_name";
	/** 始点 area_name */
	public static final String ST_AREA_NAME = "st_area_name";
	/** 終点 area_name */
	public static final String ED_AREA_NAME = "ed_area_name";
	/** 経由地 cont_division */
	public static final String BASE_WAY_CONT_DIVISION = "way_cont_division";
	/** 始点 cont_division */
	public static final String ST_CONT_DIVISION = "st_cont_division";
	/** 終点 cont_division */
	public static final String ED_CONT_DIVISION = "ed_cont_division";
	/** 経由地 genre_category */
	public static final String BASE_WAY_GENRE_CATEGORY = "way_genre_category";
	/** 始点 genre_category */
	public static final String ST_GENRE_CATEGORY = "st_genre_category";
	/** 終点 genre_category */
	public static final String ED_GENRE_CATEGORY = "ed_genre_category";
	/** 経由地 genre_cd */
	public static final String BASE_WAY_GENRE_CD = "way_genre_cd";
	/** 始点 genre_cd */
	public static final String ST_GENRE_CD = "st_genre_cd";
	/** 終点 genre_cd */
	public static final String ED_GENRE_CD = "ed_genre_cd";
	/** 経由地 info_type */
	public static final String BASE_WAY_INFO_TYPE = "way_info_type";
	/** 始点 info_type */
	public static final String ST_INFO_TYPE = "st_info_type";
	/** 終点 info_type */
	public static final String ED_INFO_TYPE = "ed_info_type";
	/** 経由地 pin_type */
	public static final String BASE_WAY_PIN_TYPE = "way_pin_type";
	/** 始点 pin_type */
	public static final String ST_PIN_TYPE = "st_pin_type";
	/** 終点 pin_type */
	public static final String ED_PIN_TYPE = "ed_pin_type";
	/** 経由地 staytime */
	public static final String BASE_WAY_STAY_TIME = "way_staytime";
	/** 始点 staytime */
	public static final String ST_STAY_TIME = "st_staytime";
	/** 終点 staytime */
	public static final String ED_STAY_TIME = "ed_staytime";
	/** 経由地 fare */
	public static final String BASE_WAY_FARE = "way_fare";
	/** 終点 fare */
	public static final String ED_FARE = "ed_fare";
	/** 経由地 time */
	public static final String BASE_WAY_TIME = "way_time";
	/** 終点 time */
	public static final String ED_TIME = "ed_time";
	/** 経由地 distance */
	public static final String BASE_WAY_DISTANCE = "way_distance";
	/** 終点 distance */
	public static final String ED_DISTANCE = "ed_distance";
	/** 経由地 lv */
	public static final String BASE_WAY_LV = "way_lv";
	/** 始点 lv */
	public static final String ST_LV = "st_lv";
	/** 終点 lv */
	public static final String ED_LV = "ed_lv";
	/** 経由地 photo_url */
	public static final String BASE_WAY_PHOTO_URL = "way_photo_url";
	/** 始点 photo_url */
	public static final String ST_PHOTO_URL = "st_photo_url";
	/** 終点 photo_url */
	public static final String ED_PHOTO_URL = "ed_photo_url";
	/** 経由地 nm */
	public static final String BASE_WAY_NAME = "way_nm";
	/** 始点 nm */
	public static final String ST_NAME = "st_nm";
	/** 終点 nm */
	public static final String ED_NAME = "ed_nm";
	/** 経由地 lttd */
	public static final String BASE_WAY_LTTD = "way_lttd";
	/** 始点 lttd */
	public static final String ST_LTTD = "st_lttd";
	/** 終点 lttd */
	public static final String ED_LTTD = "ed_lttd";
	/** 経由地 lgtd */
	public static final String BASE_WAY_LGTD = "way_lgtd";
	/** 始点 lgtd */
	public static final String ST_LGTD = "st_lgtd";
	/** 終点 lgtd */
	public static final String ED_LGTD = "ed_lgtd";
	
	//JSONで受け取ったデータを保持するフィールド
	private String mId = "", mTourName = "", mTotalTime = "";
	/**
	 * Unlike the string fields above, this one starts as null rather than empty. Only `create`
	 * assigns it, from the required navitype key.
	 */
	private String mNaviType;
	
	/**
	 * Both dates stay null until `create` parses them, and each getter returns the stored `Date`
	 * object itself.
	 */
	private Date mRegistDate, mUpdateDate;

	//始点地
	private Route mStart;
	
	//経由地
	private List<Route> mTrans;
	
	//終着地
	private Route mGoal;
	
	//スポット数
	private int mSpotNum;
	
	/**
	 * The start, the goal and the waypoint list are allocated here because `create` writes into
	 * them through setters rather than assigning new objects. The list starts empty and grows only
	 * inside the loop in `create`.
	 */
	public TourDetail() {
		
		mStart = new Route();
		mGoal = new Route();
		mTrans = new ArrayList<Route>();
		
	}
	
	/**
	 * Throws `JSONException` if a required key is missing or of the wrong type: `did`,
	 * `tour_name`, `total_time`, either date, `navitype`, or the start or goal name and
	 * coordinates. Throws `ParseException` if a date string does not match the 14-digit pattern.
	 * On any failure the half-built object is discarded and nothing is returned.
	 */
	public static TourDetail create(JSONObject json) throws JSONException, ParseException {
	
		TourDetail ret = new TourDetail();
		
		ret.mId = json.getString("did");
		ret.mTourName = json.getString("tour_name");
		ret.mTotalTime = json.getString("total_time");
		
		// The pattern expects a four-digit year, then two digits each for month, day, hour, minute
		// and second. Here `kk` is the 1–24 hour-of-day field, not 0–23. Being local, the
		// formatter is never shared between threads, which matters because `SimpleDateFormat` is
		// not thread-safe.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
		ret.mRegistDate = dateFormat.parse(json.getString("regist_date"));
		
		// The update date uses the same pattern and fails in the same way as the registration
		// date.
		DateFormat dateFormat1= new SimpleDateFormat("yyyyMMddkkmmss");
		ret.mUpdateDate = dateFormat1.parse(json.getString("update_date"));
		
		// The tour-level navitype is required, while the goal and waypoint navitypes are optional.
		ret.mNaviType = json.getString(NAVI_TYPE);
		
		//始点
		ret.mStart.setCoordinate(new Coordinate());
		// The start's name and coordinates are required, so a tour without them fails. The
		// remaining start fields are optional and become "" or 0 when absent.
		ret.mStart.setPointName(json.getString(ST_NAME));
		// Coordinates are stored as integers. The `Coordinate` attached just above must exist
		// before these calls write into it through `getCoordinate`.
		ret.mStart.getCoordinate().setLat(json.getInt(ST_LTTD));
		ret.mStart.getCoordinate().setLon(json.getInt(ST_LGTD));
		ret.mStart.setPointId(json.optString(ST_POI_ID));
		ret.mStart.setContDivision(json.optString(ST_CONT_DIVISION));
		ret.mStart.setPhotoId(json.optString(ST_PHOTO_ID));
		ret.mStart.setPhotoUrl(json.optString(ST_PHOTO_URL));
		ret.mStart.setStayTime(json.optInt(ST_STAY_TIME));
		// When `st_pin_type` is absent or not numeric, the pin type becomes 3 instead of
		// `optInt`'s usual 0. The waypoints and the goal use the same default.
		ret.mStart.setPinType(json.optInt(ST_PIN_TYPE, 3));
		ret.mStart.setAreaCode(json.optString(ST_AREA_CD));
		ret.mStart.setAreaName(json.optString(ST_AREA_NAME));
		ret.mStart.setPhotoName(json.optString(ST_PHOTO_NAME));
		ret.mStart.setPhotoNameKana(json.optString(ST_PHOTO_NAME_KANA));
		ret.mStart.setGenreCategory(json.optString(ST_GENRE_CATEGORY));
		ret.mStart.setGenreCd(json.optString(ST_GENRE_CD));
		ret.mStart.setPhotoInfoType(json.optString(ST_INFO_TYPE));
		
		// Waypoint numbering starts at 1. The loop runs while `way_nm` plus the counter is present
		// and not JSON null. With `way_nm1` and `way_nm2` present and `way_nm3` absent, it reads
		// two waypoints. If `way_nm2` is missing but `way_nm3` exists, the loop stops at the gap
		// and ignores later entries.
		int tmpWayNameInt = 1;
		
		//経由地は番号付きのキーで複数届くため、番号を増やしながら値がnullになるまでループする
		while(!json.isNull(BASE_WAY_NAME+tmpWayNameInt)) {
			
			Route trans = new Route();
		
			trans.setCoordinate(new Coordinate());
			// Every waypoint field other than the name is optional: strings fall back to "" and
			// numbers to 0. So a waypoint that has only a name is still added, with coordinates
			// 0,0.
			trans.setPointName(json.optString(BASE_WAY_NAME+tmpWayNameInt));
			trans.getCoordinate().setLat(json.optInt(BASE_WAY_LTTD + tmpWayNameInt));
			trans.getCoordinate().setLon(json.optInt(BASE_WAY_LGTD + tmpWayNameInt));
			trans.setPointId(json.optString(BASE_WAY_POI_ID + tmpWayNameInt));
			trans.setContDivision(json.optString(BASE_WAY_CONT_DIVISION + tmpWayNameInt));
			trans.setPhotoId(json.optString(BASE_WAY_PHOTO_ID + tmpWayNameInt));
			trans.setPhotoUrl(json.optString(BASE_WAY_PHOTO_URL + tmpWayNameInt));
			trans.setStayTime(json.optInt(BASE_WAY_STAY_TIME + tmpWayNameInt));
			// Distance and time are read for waypoints and the goal but never for the start.
			trans.setTransportDistance(json.optInt(BASE_WAY_DISTANCE + tmpWayNameInt));
			trans.setTransportTime(json.optInt(BASE_WAY_TIME + tmpWayNameInt));

			
			trans.setPinType(json.optInt(BASE_WAY_PIN_TYPE + tmpWayNameInt, 3));
			// The explicit 0 matches `optInt`'s own default, so a missing fare reads as 0.
			trans.setTransFare(json.optInt(BASE_WAY_FARE + tmpWayNameInt, 0));
			
			// Transportation is set only when the key holds a value. A missing or JSON-null
			// navitype leaves whatever the new `Route` already holds, instead of overwriting it
			// with "".
			if(!(json.isNull(BASE_WAY_NAVI_TYPE+tmpWayNameInt)))
				trans.setTransportation(json.optString(BASE_WAY_NAVI_TYPE + tmpWayNameInt));
			trans.setAreaCode(json.optString(BASE_WAY_AREA_CD+tmpWayNameInt));
			trans.setAreaName(json.optString(BASE_WAY_AREA_NAME+tmpWayNameInt));
			
			trans.setPhotoName(json.optString(BASE_WAY_PHOTO_NAME+tmpWayNameInt));
			trans.setPhotoNameKana(json.optString(BASE_WAY_PHOTO_NAME_KANA + tmpWayNameInt));
			trans.setGenreCategory(json.optString(BASE_WAY_GENRE_CATEGORY + tmpWayNameInt));
			trans.setGenreCd(json.optString(BASE_WAY_GENRE_CD + tmpWayNameInt));
			trans.setPhotoInfoType(json.optString(BASE_WAY_INFO_TYPE + tmpWayNameInt));
			
			// Waypoints are appended in index order, so `getTrans` lists way 1, way 2, and so on.
			ret.mTrans.add(trans);
			
			//次の経由地の番号へ
			tmpWayNameInt++;
		}
		
		//終着地
		ret.mGoal.setCoordinate(new Coordinate());
		// The goal's name and coordinates are required like the start's. Its other fields follow
		// the waypoint rules, including the pin-type default of 3 and the null check on navitype.
		ret.mGoal.setPointName(json.getString(ED_NAME));
		ret.mGoal.getCoordinate().setLat(json.getInt(ED_LTTD));
		ret.mGoal.getCoordinate().setLon(json.getInt(ED_LGTD));
		ret.mGoal.setPointId(json.optString(ED_POI_ID));
		ret.mGoal.setContDivision(json.optString(ED_CONT_DIVISION));
		ret.mGoal.setPhotoId(json.optString(ED_PHOTO_ID));
		ret.mGoal.setPhotoUrl(json.optString(ED_PHOTO_URL));
		ret.mGoal.setStayTime(json.optInt(ED_STAY_TIME));

		ret.mGoal.setTransportDistance(json.optInt(ED_DISTANCE));
		ret.mGoal.setTransportTime(json.optInt(ED_TIME));

		ret.mGoal.setPinType(json.optInt(ED_PIN_TYPE, 3));
		ret.mGoal.setTransFare(json.optInt(ED_FARE, 0));
		
		if(!(json.isNull(ED_NAVI_TYPE)))
			ret.mGoal.setTransportation(json.optString(ED_NAVI_TYPE));
		ret.mGoal.setAreaCode(json.optString(ED_AREA_CD));
		ret.mGoal.setAreaName(json.optString(ED_AREA_NAME));
		
		ret.mGoal.setPhotoName(json.optString(ED_PHOTO_NAME));
		ret.mGoal.setPhotoNameKana(json.optString(ED_PHOTO_NAME_KANA));
		ret.mGoal.setGenreCategory(json.optString(ED_GENRE_CATEGORY));
		ret.mGoal.setGenreCd(json.optString(ED_GENRE_CD));
		ret.mGoal.setPhotoInfoType(json.optString(ED_INFO_TYPE));
		
		//スポット数は始点、終着を加えるため+2
		ret.mSpotNum = ret.mTrans.size() + 2;
		
		// For example, if `way_nm1` through `way_nm3` are present, `mTrans` has 3 entries and the
		// spot count is 5. A tour with no waypoints reports 2.
		return ret;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getTourName() {
		return mTourName;
	}
	
	public String getTotalTime() {
		return mTotalTime;
	}
	
	public Date getRegistDate() {
		return mRegistDate;
	}
	
	public Date getUpdateDate() {
		return mUpdateDate;
	}
	
	public Route getStart() {
		return mStart;
	}
	
	/**
	 * Returns the live list, not a copy. Adding or removing entries through it changes this tour,
	 * but `getSpotNum` keeps the value computed in `create`.
	 */
	public List<Route> getTrans() {
		return mTrans;
	}
	
	public Route getGoal() {
		return mGoal;
	}
	
	/**
	 * Fixed at parse time as the waypoint count plus 2, and never recomputed afterward.
	 */
	public int getSpotNum() {
		return mSpotNum;
	}
	
	/**
	 * NaviTypeを取得します。
	 * 
	 * @return NaviType
	 */
	public String getNaviType() {
		// Null on a default-constructed instance, since only `create` sets it.
		return mNaviType;
	}
	
}
