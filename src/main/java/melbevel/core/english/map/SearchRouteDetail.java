/*
 * Parses a route-search JSON response into nested value objects. The first element of "route"
 * becomes a Route with its nodes and waypoints. "navi_info" becomes section bounding boxes plus
 * overview lines, and "navi_sct" becomes detailed per-section lines. Coordinates arrive as
 * comma-separated integer strings; each line has an absolute start vertex followed by
 * lat/lon/colour offset triples.
 */
package melbevel.core.english.map;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.util.GetNewString;

public class SearchRouteDetail {

	private static final String NODE_TYPE_ID_WALK = "3";
	private static final String NODE_TYPE_ID_BYKE = "8";
	private static final String NODE_TYPE_ID_CAR = "4";

	private static final String SEPARATE_EXPRESSION = ",";

	private static final String ROUTE = "route";
	private static final String ROUTE_FLG = "route_flg";
	private static final String TOTAL_TIME = "t_time";
	private static final String DISTANCE = "dist";
	private static final String NODE = "node";
	private static final String TYPE_ID = "type_id";
	private static final String TYPE_NAME = "type_nm";
	private static final String ST_NAME = "st_nm";
	private static final String ST_TIME = "st_time";
	private static final String ED_NAME = "ed_nm";
	private static final String ED_TIME = "ed_time";
	private static final String FARE = "fare";
	private static final String TIME = "time";
	
	private static final String ST_X = "st_x";
	private static final String ST_Y = "st_y";
	private static final String ED_X = "ed_x";
	private static final String ED_Y = "ed_y";
	private static final String WAY_X = "way_x";
	private static final String WAY_Y = "way_y";
	
	private static final String YXC = "yxc";
	private static final String OFFSET = "ofs";

	private static final String NAVI_INFO = "navi_info";
	private static final String SECTION_BOUNDING_BOX = "sct_bnd_box";
	private static final String LINE_DVC_VERTEX = "l_ver";
	private static final String NAVI_SECTION = "navi_sct";
	
	private Route mRoute;
	private NaviInfo mNaviInfo;
	private NaviSection mNaviSection;
	
	/**
	 * The three fields are assigned in order, so a failure partway through leaves earlier fields
	 * replaced and later ones unchanged. Only NumberFormatException and JSONException become
	 * false; other exceptions propagate.
	 */
	public boolean parse( JSONObject body) {

		boolean bResult = true;

		try {
			// routeタグ取得
			JSONArray routesObj = body.getJSONArray(ROUTE);
			// Only the first route in the array is read.
			mRoute = new Route((JSONObject) routesObj.get(0));
			// navi_infoタグ取得
			JSONObject naviInfoObj = body.getJSONObject(NAVI_INFO);
			mNaviInfo = new NaviInfo(naviInfoObj);
			// navi_sctタグ取得
			JSONArray sectionObj = body.getJSONArray(NAVI_SECTION);
			mNaviSection = new NaviSection(sectionObj);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			bResult = false;
		} catch (JSONException e) {
			e.printStackTrace();
			bResult = false;
		}

		return bResult;
	}
	
	public Route getRoute() {
		return mRoute;
	}

	public NaviInfo getNaviInfo() {
		return mNaviInfo;
	}

	public NaviSection getNaviSection() {
		return mNaviSection;
	}

	/**
	 * NaviInfoデータクラス
	 *
	 */
	public static class NaviInfo {
		//　フィールド
		private List <SectionBoundingBox> mSectionBoundingBoxList;
		private List <LineDecVertex> mLineInfo;
		
		/**
		 * RouteOnMap pairs box i with navi_sct line i, so this list's order matters.
		 */
		public NaviInfo(JSONObject obj) throws JSONException {
			mSectionBoundingBoxList = new ArrayList <SectionBoundingBox>();
			mLineInfo = new ArrayList <LineDecVertex>();
			
			JSONArray bb = obj.getJSONArray(SECTION_BOUNDING_BOX);
			int i  = 0;
			final int size = bb.length();
			for(;i<size;i++) {
				// Each entry must be a string, because the value is cast to String.
				mSectionBoundingBoxList.add(new SectionBoundingBox((String)bb.get(i)));
			}
			
			JSONArray lineObj = obj.getJSONArray(LINE_DVC_VERTEX);
			i  = 0;
			final int num = lineObj.length();
			for(;i<num;i++) {
				mLineInfo.add(new LineDecVertex(((JSONObject)lineObj.get(i))));
			}
		}
		
		public List <SectionBoundingBox> getSectionBoundingBoxList() {
			return mSectionBoundingBoxList;
		}
		
		public List <LineDecVertex> getLineInfo() {
			return mLineInfo;
		}
		
	}
	
	/**
	 * SectionBoundingBoxデータクラス
	 *
	 */
	public static class SectionBoundingBox {
		// フィールド
		private int mMinLat;
		private int mMinLon;
		private int mMaxLat;
		private int mMaxLon;
		
		/**
		 * Expects "minLat,minLon,maxLat,maxLon", such as "10,20,30,40"; extra fields are ignored
		 * and fewer than four throw ArrayIndexOutOfBoundsException.
		 */
		public SectionBoundingBox(String str) throws JSONException {
			String array[] = str.split(SEPARATE_EXPRESSION);
			mMinLat = Integer.parseInt(array[0]);
			mMinLon = Integer.parseInt(array[1]);
			mMaxLat = Integer.parseInt(array[2]);
			mMaxLon = Integer.parseInt(array[3]);
		}
		
		public int getMinLat() {
			return mMinLat;
		}
		
		public int getMinLon() {
			return mMinLon;
		}
		
		public int getMaxLat() {
			return mMaxLat;
		}
		
		public int getMaxLon() {
			return mMaxLon;
		}
	}
	
	/**
	 * NaviSectionデータクラス
	 *
	 */
	public static class NaviSection {
		//　フィールド
		private List <LineDecVertex> mLineInfo;
		
		public NaviSection(JSONArray array) throws JSONException {
			mLineInfo = new ArrayList <LineDecVertex>();
			
			final int num = array.length();
			for(int i=0;i<num;i++) {
				mLineInfo.add(new LineDecVertex(((JSONObject)array.get(i))));
			}
		}
		
		public List <LineDecVertex> getLineInfo() {
			return mLineInfo;
		}
	}
	
	/**
	 * LineInfoデータクラス
	 *
	 */
	public static class LineDecVertex {
		private int mLat;
		private int mLon;
		private int mColor;
		private List <Offset> mOfs;
		
		public LineDecVertex(JSONObject obj) throws JSONException {
			mOfs = new ArrayList <Offset>();
			
			// The order is lat, lon, colour; "10,20,255" gives lat 10, lon 20 and colour 255.
			String yxc[] = obj.getString(YXC).split(SEPARATE_EXPRESSION);
			mLat = Integer.parseInt(yxc[0]);
			mLon = Integer.parseInt(yxc[1]);
			mColor = Integer.parseInt(yxc[2]);
			
			if(obj.has(OFFSET)) {
				// Triples of lat, lon and colour, stored as Offset(lon, lat, colour).
				// "1,-2,5,3,4,0" gives (x -2, y 1) then (x 4, y 3). A length that is not a
				// multiple of three throws ArrayIndexOutOfBoundsException.
				String ofs[] = obj.getString(OFFSET).split(SEPARATE_EXPRESSION);
				int lat = 0;
				int lon = 0;
				int color = 0;
				int i = 0;
				final int size = ofs.length;
				for(;i<size;i+=3) {
					lat = Integer.parseInt(ofs[i]);
					lon = Integer.parseInt(ofs[i+1]);
					color = Integer.parseInt(ofs[i+2]);
					mOfs.add(new Offset(lon, lat, color));
				}
			}
		}
		
		public int getLat() {
			return mLat;
		}
		
		public int getLon() {
			return mLon;
		}
		
		public int getColor() {
			return mColor;
		}
		
		public List <Offset> getOffset() {
			return mOfs;
		}
	}
	
	/**
	 * Offsetタグデータクラス
	 * 
	 */
	public static class Offset {
		// フィールド
		private int mX;
		private int mY;
		private int mColor;
		
		/**
		 * X holds the lon argument and Y the lat argument; RouteOnMap adds them cumulatively to
		 * the start vertex.
		 */
		public Offset(int lon, int lat, int color) throws JSONException {
			mX = lon;
			mY = lat;
			mColor = color;
		}
		
		public int getX() {
			return mX;
		}
	
		public int getY() {
			return mY;
		}
		
		public int getColor() {
			return mColor;
		}
	}
	
	/**
	 * Nodeタグデータクラス
	 * 
	 */
	public static class Node {
		public String getTransType() {
			return mTransType;
		}

		public String getTypeName() {
			return mTypeName;
		}

		public String getStName() {
			return mStName;
		}

		public int getStTime() {
			return mStTime;
		}

		public String getEdName() {
			return mEdName;
		}

		public int getEdTime() {
			return mEdTime;
		}

		public int getFare() {
			return mFare;
		}

		public int getDistance() {
			return mDistance;
		}

		public int getTimeRide() {
			return mTimeRide;
		}

		// フィールド
		private String mTransType;
		private String mTypeName;
		private String mStName;
		private int mStTime;
		private String mEdName;
		private int mEdTime;
		private int mFare;
		private int mDistance;
		private int mTimeRide;
		
		/**
		 * Every field is required; a missing key throws JSONException and aborts the whole parse.
		 */
		public Node(JSONObject obj) throws JSONException {
			evalTransType(obj.getString(TYPE_ID));
			mTypeName = GetNewString.get(obj.getString(TYPE_NAME));
			mStName = GetNewString.get(obj.getString(ST_NAME));
			mStTime = obj.getInt(ST_TIME);
			mEdName = GetNewString.get(obj.getString(ED_NAME));
			mEdTime = obj.getInt(ED_TIME);
			mFare = obj.getInt(FARE);
			mDistance = obj.getInt(DISTANCE);
			mTimeRide = obj.getInt(TIME);
		}
		
		/**
		 * Maps "3", "8" and "4" to the activity's transport values; any other id gives an empty
		 * string.
		 */
		private void evalTransType (String type_id) {
			if(type_id.equals(NODE_TYPE_ID_WALK)) {
				mTransType = LocationSelectionMapActivity.TransType.WALK.getValue();
			} else if(type_id.equals(NODE_TYPE_ID_BYKE)) {
				mTransType = LocationSelectionMapActivity.TransType.BYKE.getValue();
			} else if(type_id.equals(NODE_TYPE_ID_CAR)) {
				mTransType = LocationSelectionMapActivity.TransType.CAR.getValue();
			} else {
				mTransType = "";
			}
		}
	}

	/**
	 * Routeタグデータクラス
	 * 
	 */
	public static class Route {

		public int getRouteFlg() {
			return mRouteFlg;
		}

		public int getToatalTime() {
			return mToatalTime;
		}

		public int getDistance() {
			return mDistance;
		}

		public int getStLat() {
			return mStLat;
		}

		public int getStLon() {
			return mStLon;
		}

		public int getEdLat() {
			return mEdLat;
		}

		public int getEdLon() {
			return mEdLon;
		}

		public List<Integer> getWayLat() {
			return mWayLat;
		}
		
		public List<Integer> getWayLon() {
			return mWayLon;
		}
		
		public List<Node> getNodes() {
			return mNodes;
		}

		// フィールド
		private int mRouteFlg;
		private int mToatalTime;
		private int mDistance;
		private int mStLat;
		private int mStLon;
		private int mEdLat;
		private int mEdLon;
		private List<Integer> mWayLat = new ArrayList<Integer>();
		private List<Integer> mWayLon = new ArrayList<Integer>();
		private List<Node> mNodes = new ArrayList<Node>();
		
		/**
		 * st_y/ed_y feed latitude and st_x/ed_x feed longitude. Waypoints are read from way_y1,
		 * way_y2, and so on until the first missing or null key. Latitude and longitude are read
		 * independently, so the two lists can differ in length.
		 */
		public Route(JSONObject obj) throws JSONException {
			
			mRouteFlg = obj.getInt(ROUTE_FLG);
			mToatalTime = obj.getInt(TOTAL_TIME);
			mDistance = obj.getInt(DISTANCE);
			mStLat = obj.getInt(ST_Y);
			mStLon = obj.getInt(ST_X);
			mEdLat = obj.getInt(ED_Y);
			mEdLon = obj.getInt(ED_X);
			
			for (int i = 1; !obj.isNull(WAY_Y+i); ++i) {
				mWayLat.add(obj.getInt(WAY_Y+i));
			}
			for (int i = 1; !obj.isNull(WAY_X+i); ++i) {
				mWayLon.add(obj.getInt(WAY_X+i));
			}
			JSONArray nodeObj = obj.getJSONArray(NODE);
			final int numOfNode = nodeObj.length();
			for(int i=0;i<numOfNode;i++) {
				mNodes.add(new Node((JSONObject)nodeObj.get(i)));
			}
		}

	}
	
}
