/*
 * Builds parameter maps for a set of server CGI endpoints, sends each on a background AsyncTask
 * and hands the parsed reply to one KankoCgiListener. Each network method fills a HashMap and
 * starts a fresh RequestCgi with the base URL plus an endpoint file name. RequestCgi chooses GET
 * or POST by URL length, reads a plain or zipped body, and turns offline state, HTTP 4xx/5xx and
 * I/O failures into a synthesized header carrying one of the public status codes. onPostExecute
 * then splits result.header from result.body for the listener. The two cluster methods read the
 * local KankoDB instead, and static helpers rewrite image URL suffixes and clean user text.
 */
package melbevel.core.english.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.model.Announce;
import melbevel.core.english.model.DbgUtil;
import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.Kanko;
import melbevel.core.english.model.KankoUser;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.model.Route;
import melbevel.core.english.model.Tour;

/**
 * 観光CGIクラス
 * 
 */
public class KankoCgi {

	// /////////////////////////// public変数 ////////////////////////////////

	/** CGI定数：trueを示す値 */
	public static final int TRUE = 1;
	/** CGI定数：falseを示す値 */
	public static final int FALSE = 0;

	/** ステータス：status :0800 IOException */
	public static final String STATUS_IO_EXECPTION = "0800";
	/** ステータス:0801 location MalformedURLException*/
	public static final String STATUS_MALFORMED_URL_EXCEPTION = "0801";
	/** ステータス:0802 内部処理JSON関連 */
	public static final String STATUS_JSON_EXCEPTION = "0802";
	/** ステータス:0803 クライアントエラー */
	public static final String STATUS_HTTP_CLIENT_ERROR = "0803";
	/** ステータス:0804 サーバーエラー */
	public static final String STATUS_HTTP_SERVER_ERROR = "0804";
	/** ステータス:0805 ネットワーク切断状態  */
	public static final String STATUS_OUT_OF_SERVICE = "0805";

	
	/** ptyp:2 */
	public static final String PTYP_IAREA = "2";
	/** ptyp:0 ネットワーク */
	public static final String PTYP_NETWORK = "0";
	/** 検索のレコード数キー値 */
	public static final String SEARCH_COUNT = "search_cnt";
	
	// /////////////////////////// パラメータ名 ////////////////////////////////

	/** パラメータ名:stid 検索条件コード */
	private static final String STID = "stid";
	/** パラメータ名:keyword キーワード */
	private static final String KEYWORD = "keyword";
	/** パラメータ名:area エリアコード */
	private static final String AREA = "area";
	/** パラメータ名:genre ジャンルコード */
	private static final String GENRE = "genre";
	/** パラメータ名:page ページビュー */
	private static final String PAGE = "page";
	/** パラメータ名:get_cnt 取得数 */
	private static final String GET_COUNT = "get_cnt";
	/** パラメータ名:search_poi_time　　POI検索時刻 */
	private static final String SEARCH_POI_TIME = "search_poi_time";
	/** パラメータ名:oli */
	private static final String OLI = "oli";
	/** パラメータ名:tml_id */
	private static final String TML_ID = "tml_id";
	/** パラメータ名:index 取得開始位置 */
	private static final String INDEX = "index";
	/** パラメータ名:map_scale 地図縮尺値 */
	private static final String MAP_SCALE = "map_scale";
	/** パラメータ名:ldy,ldx,ruy,rux 地図範囲値 */
	private static final String LDX = "ldx";
	/**
	 * Together with LDX these four carry the map rectangle, sent as decimal strings of the int
	 * arguments of getPoiList and getMarkerPoiList.
	 */
	private static final String LDY = "ldy";
	private static final String RUX = "rux";
	private static final String RUY = "ruy";
	/** パラメータ名:output 出力フォーマット */
	private static final String OUTPUT = "output";
	/** OUTPUTのフォーマット値：json */
	private static final String JSON_FORMAT = "0";
	/** パラメータ名:sid 携帯固有のID */
	private static final String SID = "sid";
	/** パラメータ名:did */
	private static final String DID = "did";
	/** dtypの値:1 現在地 */
	private static final String DTYP_PRESENT_LOCATION = "1";
	/** パラメータ名:tour_name ツアー名 */
	private static final String TOUR_NAME = "tour_name";
	/** パラメータ名:collection_id コレクションID */
	private static final String COLLECTION_ID = "collection_id";
	/** パラメータ名:gtabi_id ぐるたびコード */
	private static final String GTABI_ID = "gtabi_id";
	/** 応答キー名:header  */
	private static final String HEADER = "header";
	/** 応答キー名:result  */
	private static final String RESULT = "result";
	/** 応答キー名:body  */
	private static final String BODY = "body";
	/** 地域リスト取得 */
	private static final String AREA_CGI = "getAreaList.php";
	/** ジャンルリスト取得 */
	private static final String GENRE_CGI = "getGenreList.php";
	/** スポット詳細 */
	private static final String RESORT_DETAIL_CGI = "getSpotDetail.php";
	/** POIリスト取得 */
	private static final String POI_LIST_CGI = "getPoiList.php";
	/** 写真検索 */
	private static final String SEARCH_PHOTO_CGI = "searchPhotograph.php";
	/** 居場所近辺の観光地POI　*/
	private static final String CHECK_IN_LIST_CGI = "getCheckInPoiList.php";
	/** マイツアー詳細 */
	private static final String MY_TOUR_DETAIL_CGI = "getMyTourDetail.php";
	/** マイツアー登録 */
	private static final String SET_MY_TOUR_CGI = "setMyTour.php";
	/** マイツアー一覧 */
	private static final String GET_MY_TOUR_LIST_CGI = "getMyTourList.php";
	/** マイツアー削除 */
	private static final String DELETE_MY_TOUR_LIST_CGI = "delMyTour.php";
	/** 経路サーチ */
	private static final String SEARCH_ROUTE_CGI = "searchRoute.php";
	/** 住所取得 */
	private static final String GET_ADDRESS_CGI = "getAddress.php";
	/** マイログ詳細 */
	private static final String GET_MY_LOG_DETAIL = "getMyLogDetail.php";
	/** マイログ一覧 */
	private static final String GET_MY_LOG_LIST = "getMyLogList.php";
	/** マイスタンプ一覧 */
	private static final String GET_MY_COLLECTION_LIST_CGI = "getMyCollectionList.php";
	/** マイスタンプ台帳詳細 */
	private static final String GET_COLLECTION_DETAIL_CGI = "getCollectionDetail.php";
	/** マイスタンプ台帳一覧 */
	private static final String GET_COLLECTION_LIST_CGI = "getCollectionList.php";
	/** マイログコメント登録 */
	private static final String SET_MY_LOG_COMMENT = "setMyLogComment.php";
	/** マイログ削除 */
	private static final String DEL_MY_LOG = "delMyLog.php";
	/** マイスタンプ登録 */
	private static final String SET_MY_COLLECTION_CGI = "setMyCollection.php";
	/** マイスタンプ削除 */
	private static final String DEL_MY_COLLECTION_CGI = "delMyCollection.php";
	/** マーカー表示用のPOI取得 */
	private static final String GET_MARKER_POI_LIST = "getMarkerPoiList.php";
	/** バッジ一覧 */
	private static final String GET_MY_BADGE_AREA_LIST = "getMyBadgeAreaList.php";
	/** チェックイン登録 */
	private static final String CHECK_IN_CGI = "CheckIn.php";
	/** 初回リクエスト */
	private static final String FIRST_CONTACT = "FirstContact.php";
	/** お知らせ取得 */
	private static final String GET_ANNOUNCE = "getNotice.php";
	/** アップデート取得 */
	private static final String GET_UPDATE_INFO = "getUpdateInfo.php";
	/** syncdata取得 */
	private static final String SYNC_DATA_CGI = "syncData.php";
	/** delmydata削除 */
	private static final String DEL_MY_DATA = "delMyData.php";
	/** スポット（観光地）検索 */
	private static final String SEARCH_SPOT_CGI = "searchSpot.php";
	/** グルメ詳細 */
	private static final String GET_GOURMET_DETAIL_CGI = "getGourmetDetail.php";
	/** 店詳細 */
	private static final String GET_SHOP_DETAIL_CGI = "getShopDetail.php";
	/** グルメリスト取得 */
	private static final String GET_GOURMET_LIST_CGI = "getGourmetList.php";
	/** 店リスト取得 */
	private static final String GET_SHOP_LIST_CGI = "getShopList.php";
	/** マイフォト登録 */
	private static final String SET_MY_PHOTO_CGI = "setMyPhoto.php";
	/** マイフォト削除 */
	private static final String DEL_MY_PHOTO_CGI = "delMyPhoto.php";
	/** 写真詳細 */
	private static final String GET_PHOTOGRAPH_DETAIL_CGI = "getPhotographDetail.php";
	/** 探検状態の送信 */
	private static final String PROBE_UP_CGI = "writeProbe.php";
	/** OLCテーマランド取得 */
	private static final String GET_OLC_THEME_LAND_CGI = "getOlcThemeLand.php";
	/** OLCショップリスト取得 */
	private static final String GET_OLC_SHOP_LIST_CGI = "getOlcShopList.php";
	
	
	// 画像URLから_l,_m,_s画像URL取得用
	private static final String L_SIZE_SUFFIX = "_l.jpg";
	/**
	 * convertImageUrl swaps whichever of the three size suffixes a URL carries for one of these,
	 * so any size can be turned into any other; every match of the pattern is replaced, not only
	 * one at the end.
	 */
	private static final String M_SIZE_SUFFIX = "_m.jpg";
	private static final String S_SIZE_SUFFIX = "_s.jpg";

	// GETで送るリクエストURIの最大長（超える場合はPOST）
	private static final int GET_PARAM_MAX_LEN = 1500;
	
	/** パラメータ : カテゴリーコード */
	private static final String KIND = "kind";
	/** パラメータ : リクエストクエリー名 都道府県コード */
	private static final String PREF_CODE = "pref_code";
	/** パラメータ : リクエストクエリー名 プレミアム写真フラグ */
	private static final String PREMIUM_FLG = "premium_flg";
	/** パラメータ : リクエストクエリー名 ナビタイプ */
	private static final String NAVITYPE = "navitype";
	/** パラメータ : リクエストクエリー名 Lv */
	private static final String LVL = "lvl";
	
	/** パラメータ : リクエストクエリー名 POIID */
	private static final String POI_ID = "poi_id";
	/** パラメータ : リクエストクエリー名 写真ID */
	private static final String PHOTO_ID = "photo_id";
	
	private static boolean mbFirst = true;

	/** CGIのベースURL  */
	private String CGI_BASE_URL;
	/** 検索タスク */
	private RequestCgi mTask;
	/**
	 * Holds the application context rather than the caller's, so an instance kept across screens
	 * does not keep the caller alive; RequestCgi reads it only for the offline check before each
	 * request.
	 */
	private Context mAppContext;
	
	/**
	 * Single receiver of every network reply. RequestCgi calls it from onPostExecute, so it runs
	 * on the main thread; the cluster methods also hand it to KankoDB.
	 */
	private KankoCgiListener mListener;

	/**
	 * コンストラクタ
	 * @param context
	 * @param listener
	 */
	public KankoCgi(Context context, KankoCgiListener listener) {
		// The context is used only here: its application context is kept, and the base URL comes
		// from a string resource. Endpoint file names are later appended straight onto that
		// resource value, with nothing inserted between them.
		mAppContext = context.getApplicationContext();
		mListener = listener;
		CGI_BASE_URL = context.getString(R.string.cgi_url);
	}

	@SuppressWarnings("unused")
	private void checkUrl(Context context) {
	}

	/**
	 * 地域リスト情報を取得します。
	 * 
	 * @param pref_code	都道府県コード
	 */
	public void getAreaList(String pref_code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PREF_CODE, pref_code);
		params.put(OUTPUT, JSON_FORMAT);

		// Each request method overwrites mTask with a new task, so cancel() reaches only the most
		// recent request; earlier tasks keep running and still call the listener when they finish.
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + AREA_CGI, params);
	}

	/**
	 * ジャンル情報を取得します。
	 * 
	 * @param context	コンテキスト
	 * @param kind	カテゴリーコード
	 */
	public void getGenreList(Context context, String kind) {

		Map<String, String> params = new HashMap<String, String>();
		params.put(KIND, kind);
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GENRE_CGI, params);
	}

	
	/**
	 * 指定したIDのPOI詳細情報を取得します。
	 * 
	 * @param resortId
	 *            POI IDを指定します
	 * @param contDivision
	 *            cont_divisionを指定します
	 */
	public void getResort(String resortId, String contDivision) {
		// Neither argument is checked. A null ID is not filtered out; editGetParams skips encoding
		// it and StringBuilder appends it as the text null.
		Map<String, String> params = new HashMap<String, String>();
		params.put(POI_ID, resortId);
		params.put("cont_division", contDivision);
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + RESORT_DETAIL_CGI, params);
	}

	/**
	 * パラメーターで指定された条件のPOIを取得します。
	 * 
	 * @param map_scale
	 *            地図縮尺値
	 * @param ldy 地図範囲
	 * @param ldx 地図範囲
	 * @param ruy 地図範囲
	 * @param rux 地図範囲
	 * @param get_cnt 出力数(0以下の場合は指定しない)
	 */
	public void getPoiList(int map_scale, int ldy, int ldx, int ruy, int rux, int get_cnt) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(MAP_SCALE, Integer.toString(map_scale));
		params.put(LDY, Integer.toString(ldy));
		params.put(LDX, Integer.toString(ldx));
		params.put(RUY, Integer.toString(ruy));
		params.put(RUX, Integer.toString(rux));
		// A count of zero or below leaves get_cnt out entirely, so getPoiList with a count of 0
		// sends only the scale, the four bounds and output.
		if(get_cnt > 0){
			params.put(GET_COUNT, Integer.toString(get_cnt));
		}	
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + POI_LIST_CGI, params);
	}

	/**
	 * パラメータに該当するクラスターデータをローカルDBから取得します。
	 * 
	 * @param context	コンテキスト
	 * @param mapScale	マップスケール値
	 *            
	 */
	public void getClusterTod(Context context, int mapScale) {
		// Unlike the other requests this reads local data and starts no RequestCgi, so cancel()
		// has no effect on it. The listener is passed through to KankoDB, which reports the
		// result.
		KankoDB db = KankoDB.getInstance(context);
		db.getClusterTod(context,mListener, mapScale);
	}
	
	/**
	 * 指定範囲のクラスターデータをローカルDBから取得します。
	 * 
	 * @param context	コンテキスト
	 * @param mapScale	マップスケール値
	 * @param minLat	範囲の最小緯度
	 * @param minLon	範囲の最小経度
	 * @param maxLat	範囲の最大緯度
	 * @param maxLon	範囲の最大経度
	 */
	public void getClusterArea(Context context, int mapScale, int minLat, int minLon, int maxLat, int maxLon) {
		KankoDB db = KankoDB.getInstance(context);
		db.getClusterArea(context,mListener, mapScale, minLat, minLon, maxLat, maxLon);
	}
	
	/**
	 * 写真のフリーワード検索を行います。
	 * 
	 * @param keyword	フリーワード
	 * @param area 地域コード
	 * @param genre ジャンルコード
	 * @param searchStartId 検索開始ID
	 * @param page 検索ページ
	 * @param get_cnt 出力数
	 */
	public void searchPhoto(String keyword, String area, String genre, String searchStartId, int page, int get_cnt) {
		Map<String, String> params = new HashMap<String, String>();
		// putOptParam drops null or empty strings, so keyword, area, genre and start ID are sent
		// only when given. Page and get_cnt come from Integer.toString and are therefore always
		// sent, even as 0.
		putOptParam(params, KEYWORD, keyword);
		putOptParam(params, AREA, area);
		putOptParam(params, GENRE, genre);
		putOptParam(params, STID, searchStartId);
		putOptParam(params, PAGE, Integer.toString(page));
		putOptParam(params, GET_COUNT, Integer.toString(get_cnt));
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + SEARCH_PHOTO_CGI, params);
	}
	
	/**
	 * 写真の検索を行います。
	 * 
	 * @param stid	検索条件
	 * @param getCnt 出力数 
	 * @param page 検索ページ
	 * @param premiumFlg プレミアム写真フラグ
	 * 
	 */
	public void searchPhoto(String stid, int getCnt, int page, int premiumFlg) {
		// Unlike the keyword overload, every parameter here is put directly, so a null stid is not
		// dropped the way putOptParam would drop it.
		Map<String, String> params = new HashMap<String, String>();
		params.put(STID, stid);
		params.put(GET_COUNT, Integer.toString(getCnt));
		params.put(PAGE, Integer.toString(page));
		params.put(PREMIUM_FLG, Integer.toString(premiumFlg));
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + SEARCH_PHOTO_CGI, params);
	}
	

	/**
	 * 居場所近辺のPOIリストを取得します。
	 * 
	 * @param lat
	 *            緯度情報を指定します。
	 * @param lon
	 *            経度情報を指定します。
	 * @param ptyp
	 *            ptypを指定します。(PTYP_NETWORK / PTYP_IAREA)
	 *            
	 */
	public void getCheckInPoiList(int lat, int lon, String ptyp) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("lttd", Integer.toString(lat));
		params.put("lgtd", Integer.toString(lon));
		// lat and lon go out as lttd and lgtd, the same names getAddress and setMyPhoto use. The
		// sid is read from the KankoUser singleton at the moment of the call rather than passed
		// in.
		params.put(SID, KankoUser.getInstance().getSid());
		params.put("dtyp", DTYP_PRESENT_LOCATION);
		params.put("ptyp", ptyp);
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + CHECK_IN_LIST_CGI, params);
	}

	/**
	 * ツアー詳細情報を取得します。
	 * 
	 * @param sid
	 *            ユーザー毎に割り振られているIDを指定します
	 * @param tourRegistryId
	 *            ツアー情報IDを指定します
	 */
	public void getMyTourDetail(String sid, String tourRegistryId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, sid);
		// Here the sid is a parameter, whereas the other per-user requests read it from KankoUser;
		// DID carries the tour registry ID.
		params.put(DID, tourRegistryId);
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + MY_TOUR_DETAIL_CGI, params);
	}

	/**
	 * ツアー情報一覧を取得します。
	 */
	public void getMyTourList() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_MY_TOUR_LIST_CGI, params);
	}

	/**
	 * ツアー情報を削除します。
	 * 
	 * @param did
	 *            マイツアー登録情報IDを指定します
	 */
	public void deleteMyTourList(String did) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(DID, did);
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + DELETE_MY_TOUR_LIST_CGI, params);
	}

	/**
	 * ツアー情報を登録します。
	 * @param tour 登録するツアー
	 */
	public void setMyTour(Tour tour) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(TOUR_NAME, tour.getTourName());
		params.put(NAVITYPE, tour.getNaviType());

		// The loop turns the ordered points into st_*, way_*N and ed_* parameters. Each point is
		// handled one step late through prevObj, so the last point is never sent as a waypoint.
		// For points A, B, C, D: A becomes st_*, B becomes way_*1 when C arrives, C becomes way_*2
		// when D arrives, and D becomes ed_* after the loop. A single point is sent as both start
		// and end; an empty list sends neither.
		boolean isFirst = true;
		Route prevObj = null;
		Route obj;
		int i = 1;
		Iterator<Route> itr = tour.getPoints().iterator();
		while (itr.hasNext()) {
			obj = itr.next();
			if(isFirst){
				//１個目に起点
				params.put("st_nm",obj.getPointName());
				params.put("st_lttd", Integer.toString(obj.getCoordinate().getLat()));
				params.put("st_lgtd", Integer.toString(obj.getCoordinate().getLon()));
				params.put("st_poi_id", obj.getPointId());
				params.put("st_cont_division", obj.getContDivision());
				params.put("st_photo_id", obj.getPhotoId());
				params.put("st_photo_url", obj.getPhotoUrl());
				params.put("st_lv",obj.getLv());
				params.put("st_staytime",Integer.toString(obj.getStayTime()));
				params.put("st_pin_type",Integer.toString(obj.getPinType()));
				params.put("st_area_cd", obj.getAreaCode());
				params.put("st_area_name", obj.getAreaName());
				params.put("st_photo_name", obj.getPhotoName());
				params.put("st_photo_name_kana", obj.getPhotoNameKana());
				params.put("st_genre_category", obj.getGenreCategory());
				params.put("st_genre_cd", obj.getGenreCd());
				params.put("st_info_type", obj.getPhotoInfoType());
				
				isFirst = false;
			}else{
				//経由地（最後のポイントは目的地として後で付ける）
				if(prevObj != null && prevObj != tour.getPoints().get(0)){
					// %s and %d render the int counter the same way, so keys read way_nm1,
					// way_lttd1 and so on. i advances only when a waypoint is written, which keeps
					// the numbering gapless from 1.
					params.put(String.format("way_nm%s",i) ,prevObj.getPointName());
					params.put(String.format("way_lttd%d",i), Integer.toString(prevObj.getCoordinate().getLat()));
					params.put(String.format("way_lgtd%d",i), Integer.toString(prevObj.getCoordinate().getLon()));
					params.put(String.format("way_poi_id%d",i), prevObj.getPointId());
					params.put(String.format("way_cont_division%d",i), prevObj.getContDivision());
					params.put(String.format("way_photo_id%d",i), prevObj.getPhotoId());
					params.put(String.format("way_photo_url%d",i), prevObj.getPhotoUrl());
					params.put(String.format("way_lv%d",i),prevObj.getLv());
					params.put(String.format("way_staytime%d",i),Integer.toString(prevObj.getStayTime()));
					params.put(String.format("way_distance%d",i),Integer.toString(prevObj.getTransportDistance()));
					params.put(String.format("way_time%d",i),Integer.toString(prevObj.getTransportTime()));
					params.put(String.format("way_navitype%s",i), prevObj.getTransportation());
					params.put(String.format("way_pin_type%s",i), Integer.toString(prevObj.getPinType()));
					params.put(String.format("way_fare%s",i), Integer.toString(prevObj.getTransFare()));
					params.put(String.format("way_area_cd%s",i), prevObj.getAreaCode());
					params.put(String.format("way_area_name%s",i), prevObj.getAreaName());
					params.put(String.format("way_photo_name%s",i), prevObj.getPhotoName());
					params.put(String.format("way_photo_name_kana%s",i), prevObj.getPhotoNameKana());
					params.put(String.format("way_genre_category%s",i), prevObj.getGenreCategory());
					params.put(String.format("way_genre_cd%s",i), prevObj.getGenreCd());
					params.put(String.format("way_info_type%s",i), prevObj.getPhotoInfoType());
					i++;
				}
			}
			prevObj = obj;
		}
		// prevObj is null only when the tour has no points. Otherwise it holds the last point,
		// which becomes the destination and, unlike the start point, also sends its transport
		// distance, time, type and fare.
		if(prevObj != null){
			//最後に目的地を付ける
			params.put("ed_nm",prevObj.getPointName());
			params.put("ed_lttd", Integer.toString(prevObj.getCoordinate().getLat()));
			params.put("ed_lgtd", Integer.toString(prevObj.getCoordinate().getLon()));
			params.put("ed_poi_id", prevObj.getPointId());
			params.put("ed_cont_division", prevObj.getContDivision());
			params.put("ed_photo_id", prevObj.getPhotoId());
			params.put("ed_photo_url", prevObj.getPhotoUrl());
			params.put("ed_lv",prevObj.getLv());
			params.put("ed_staytime",Integer.toString(prevObj.getStayTime()));
			params.put("ed_distance",Integer.toString(prevObj.getTransportDistance()));
			params.put("ed_time",Integer.toString(prevObj.getTransportTime()));
			params.put("ed_navitype",prevObj.getTransportation());
			params.put("ed_pin_type",Integer.toString(prevObj.getPinType()));
			params.put("ed_fare", Integer.toString(prevObj.getTransFare()));
			params.put("ed_area_cd", prevObj.getAreaCode());
			params.put("ed_area_name", prevObj.getAreaName());
			params.put("ed_photo_name", prevObj.getPhotoName());
			params.put("ed_photo_name_kana", prevObj.getPhotoNameKana());
			params.put("ed_genre_category", prevObj.getGenreCategory());
			params.put("ed_genre_cd", prevObj.getGenreCd());
			params.put("ed_info_type", prevObj.getPhotoInfoType());
		}

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + SET_MY_TOUR_CGI, params);
	}

	/**
	 * 住所を取得します。(Lv:5)
	 * @param lat 緯度情報を指定します。
	 * @param lon 経度情報を指定します。
	 */
	public void getAddress(int lat, int lon) {
		// The two-argument form fixes the level at 5 and otherwise sends exactly what the
		// three-argument form does.
		getAddress(lat, lon, 5);
	}
	/**
	 * 住所を取得します。
	 * @param lat 緯度情報を指定します。
	 * @param lon 経度情報を指定します。
	 * @param level 取得住所レベルを指定します。
	 */
	public void getAddress(int lat, int lon, int level) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("lttd",Integer.toString(lat));
		params.put("lgtd",Integer.toString(lon));
		// lat and lon travel as decimal strings of the int arguments. No output parameter is
		// added, unlike most requests in this class.
		params.put(LVL,Integer.toString(level));

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_ADDRESS_CGI, params);
	}

	/**
	 * 写真（マイフォト）を登録します。
	 * @param photoAndSubject 写真とその対象の情報
	 */
	public void setMyPhoto(PhotoAndSubject photoAndSubject) {
		Map<String, String> params = new HashMap<String, String>();
		// getPhoto and getInformation are both dereferenced right away, so photoAndSubject must
		// carry a photo and a subject.
		Photo photo = photoAndSubject.getPhoto();
		Kanko kanko = photoAndSubject.getInformation();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put("photo_id", photo.getId());
		params.put("photo_url", photo.getPhotoUrl());
		params.put("photo_name", photo.getName());
		params.put("photo_name_kana", photo.getNameKana());
		params.put("area_cd", photo.getAreaCode());
		params.put("area_name", photo.getAreaName());
		params.put("genre_category", photo.getGenreCategory());
		params.put("genre_cd", photo.getGenreCode());
		params.put("info_type", photo.getInfoType());
		// The boolean is sent as 1 or 0, matching the TRUE and FALSE constants above.
		params.put("represent_flg", photo.isRepresent()?"1":"0");
		
		params.put("poi_id", kanko.getId());
		params.put("poi_name", kanko.getName());
		params.put("poi_name_kana", kanko.getNameKana());
		// Extra fields depend on the subject's runtime type. A Resort adds address, phone, pin
		// type, cont_division and possibly coordinates; a Gourmet adds only cont_division; any
		// other Kanko subtype sends no cont_division at all.
		if(kanko instanceof Resort){
			Resort resort = (Resort)kanko;
			params.put("address", resort.getAddress());
			params.put("address_cd", resort.getAddressCode());
			params.put("tel", resort.getTelNo());
			params.put("pin_type", Integer.toString(resort.getPinType()));
			// An empty contType falls back to the generic content division. getContType must not
			// return null, since equals is called on it.
			if(resort.getContType().equals("")){
				params.put("cont_division", kanko.getContentDivision());	
			}else{
				params.put("cont_division", resort.getContType()); 				
			}
			// Coordinates are sent only when the resort reports a position; otherwise lttd and
			// lgtd are absent from the request.
			if(resort.hasPosition()){
				params.put("lttd", Integer.toString(resort.getCoordinate().getLat()));
				params.put("lgtd", Integer.toString(resort.getCoordinate().getLon()));
			}
		}else if(kanko instanceof Gourmet){
			params.put("cont_division", kanko.getContentDivision());
		}
		// The literal "0" is the same value as JSON_FORMAT.
		params.put(OUTPUT, "0");

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + SET_MY_PHOTO_CGI , params);			
	}
	/**
	 * 写真（マイフォト）を削除します。
	 * @param dids 選択した写真（マイフォト登録情報ID）
	 */
	public void delMyPhoto(String dids) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(DID, dids);
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + DEL_MY_PHOTO_CGI , params);		
	}

	/**
	 * マイログの一覧を取得します。
	 */
	public void getMyLogList() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_MY_LOG_LIST, params);
	}
	/**
	 * マイログの詳細情報を取得します。
	 * @param yearMonth
	 * 　日付フィルタ。空文字の場合は取得数50件を指定します
	 */
	public void getMyLogDetail(String yearMonth) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put("year_month", yearMonth);
		// Only an empty filter adds a fixed get_cnt of 50; any month value sends no count.
		// yearMonth must not be null, because equals is called on it.
		if(yearMonth.equals("")){
			params.put(GET_COUNT, "50");
		}
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_MY_LOG_DETAIL, params);
	}
	/**
	 * マイログコメント内容を登録します。
	 * @param did マイログ登録情報ID
	 * @param comment マイログに登録するコメント
	 */
	public void setMyLogComment(String did, String comment) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(DID, did);
		// The comment passes through convertProhibitedText first, so for example a<b&c is sent as
		// a＜b＆c.
		params.put("comment", convertProhibitedText(comment));
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + SET_MY_LOG_COMMENT, params);
	}
	/**
	 * マイログを削除します。
	 * @param did マイログ登録情報ID
	 */
	public void delMyLog(String did) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(DID, did);
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + DEL_MY_LOG, params);
	}

	/**
	 * マイスタンプ登録情報の一覧を取得します。
	 */
	public void getMyCollectionList() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_MY_COLLECTION_LIST_CGI, params);
	}
	
	/**
	 * マイスタンプを登録します。
	 * @param collectionId マイスタンプ台帳ID
	 */
	public void setMyCollection(String collectionId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(COLLECTION_ID, collectionId);
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + SET_MY_COLLECTION_CGI, params);
	}
	/**
	 * マイスタンプを削除します。
	 * @param did マイスタンプ登録情報ID
	 */
	public void delMyCollection(String did) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(DID, did);
		params.put(OUTPUT, JSON_FORMAT);

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + DEL_MY_COLLECTION_CGI, params);
	}
	/**
	 * マイスタンプ台帳情報の一覧を取得します。
	 * @param prefCode	都道府県コード
	 */
	public void getCollectionList(String prefCode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PREF_CODE, prefCode);
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_COLLECTION_LIST_CGI, params);
	}
	/**
	 * マイスタンプ情報の台帳詳細を取得します。
	 * @param collectionId マイスタンプ台帳ID
	 */
	public void getCollectionDetail(String collectionId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(COLLECTION_ID, collectionId);
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_COLLECTION_DETAIL_CGI, params);
	}
	/**
	 * バッジ情報（エリア別）の一覧情報を取得します。
	 */
	public void getMyBadgeAreaList() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_MY_BADGE_AREA_LIST, params);
	}
	
	public void searchTourRoute(String trans, String src_name, int src_lat,	int src_lon, List<String> trans_names, List<Integer> trans_lat, List<Integer> trans_lon, String dst_name, int dst_lat, int dst_lon) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("navitype", trans);
		params.put("st_nm", src_name);
		// This endpoint takes st_lat and st_lon, whereas setMyTour sends its start point as
		// st_lttd and st_lgtd.
		params.put("st_lat", Integer.toString(src_lat));
		params.put("st_lon", Integer.toString(src_lon));

		if(trans_names != null && trans_lat != null && trans_lon != null) {
			// The three lists are read in step up to the size of trans_names, so trans_lat and
			// trans_lon need at least that many elements. If any list is null, all waypoints are
			// dropped. With two names the keys are way_nm1, way_lat1, way_lon1, way_nm2, way_lat2
			// and way_lon2.
			int i, size = trans_names.size();
			String key;
			for(i=0; i<size; i++) {
				key = String.format("way_nm%d", i+1);
				params.put(key, trans_names.get(i));
				key = String.format("way_lat%d", i+1);
				params.put(key, Integer.toString(trans_lat.get(i)));
				key = String.format("way_lon%d", i+1);
				params.put(key, Integer.toString(trans_lon.get(i)));			
			}
		}
		params.put("ed_nm", dst_name);
		params.put("ed_lat", Integer.toString(dst_lat));
		params.put("ed_lon", Integer.toString(dst_lon));
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + SEARCH_ROUTE_CGI, params);
	

	}

	public void getMarkerPoiList(int map_scale, int ldy, int ldx, int ruy, int rux, int get_cnt) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(MAP_SCALE, Integer.toString(map_scale));
		params.put(LDY, Integer.toString(ldy));
		params.put(LDX, Integer.toString(ldx));
		params.put(RUY, Integer.toString(ruy));
		params.put(RUX, Integer.toString(rux));
		// Same parameters as getPoiList except that no output parameter is added. get_cnt is again
		// left out when the count is zero or less.
		if(get_cnt > 0) {
			params.put("get_cnt", Integer.toString(get_cnt));
		}
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_MARKER_POI_LIST, params);		
	}
	/**
	 * チェックイン情報を登録します
	 * @param resort チェックインするスポット
	 * @param searchTime POI検索時刻
	 */
	public void checkIn(Resort resort, String searchTime) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID,KankoUser.getInstance().getSid());
		params.put(POI_ID,resort.getId());
		params.put("cont_division", resort.getContentDivision());
		params.put(SEARCH_POI_TIME, searchTime);
		params.put(OUTPUT, JSON_FORMAT);			

		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + CHECK_IN_CGI, params);		
	}

	/**
	 * 初回接続情報を取得します。
	 * @param announce お知らせ情報（IDが空でなければIDと表示回数を送信）
	 */
	public void getFirstContact(Announce announce) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(OLI, KankoUser.getInstance().getOli());
		// The announce ID is reported only when it is non-empty, joined with its display count by
		// a comma; an ID N12 shown 3 times gives inf=N12,3. announce and its ID must be non-null.
		if(!announce.getId().equals("")) {
			params.put("inf", announce.getId()+","+Integer.toString(announce.getDspCount()));
		}
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + FIRST_CONTACT, params);		
	}

	/**
	 * お知らせ情報を取得します。
	 */
	public void getAnnounce() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_ANNOUNCE, params);		
	}

	/**
	 * アップデート情報を取得します。
	 */
	public void getUpdateInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_UPDATE_INFO, params);		
	}

	/**
	 * データ最新化を行います。
	 * @param getFlag 取得データフラグ（下位8ビットを"0"/"1"の文字列にして送信）
	 */
	public void syncData(int getFlag) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());

		// Integer.bitCount(255) is 8, so exactly the low eight bits of getFlag are encoded and
		// higher bits are ignored.
		int bitCnt = Integer.bitCount(255);
		StringBuffer flagStrBuf = new StringBuffer(bitCnt);
		int varGetFlag = getFlag;
		int i;
		for( i = 0; i < bitCnt; i++){
			// Bits are appended lowest first and the buffer is reversed afterwards, so the string
			// reads most significant bit first. For getFlag 5 the loop builds 10100000, which is
			// sent as 00000101.
			flagStrBuf.append((varGetFlag & 1)==1?"1":"0");
			varGetFlag >>= 1;  
		}
		params.put("get_flg", flagStrBuf.reverse().toString());
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + SYNC_DATA_CGI, params);		
	}
	/**
	 * データの削除を行います。
	 * @param initFlag 削除するデータフラグ（下位4ビットを"0"/"1"の文字列にして送信）
	 */
	public void initData(int initFlag) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());

		// Integer.bitCount(15) is 4, so only the low four bits are encoded. With the same
		// lowest-first append and reverse, initFlag 1 builds 1000 and is sent as del_flg 0001.
		int bitCnt = Integer.bitCount(15);
		StringBuffer flagStrBuf = new StringBuffer(bitCnt);
		int varGetFlag = initFlag;
		int i;
		for( i = 0; i < bitCnt; i++){
			flagStrBuf.append((varGetFlag & 1)==1?"1":"0");
			varGetFlag >>= 1;  
		}
		params.put("del_flg", flagStrBuf.reverse().toString());
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + DEL_MY_DATA, params);
	}
	
	public void searchSpot(String keyword, String possiblyDiv, int index) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(KEYWORD, keyword);
		params.put("possibly_div", possiblyDiv);
		// The keyword goes in as given, without putOptParam, so an empty keyword is still sent.
		params.put("index", String.valueOf(index));
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + SEARCH_SPOT_CGI, params);
	}
	
	/**
	 * 指定されたぐるたびIDのグルメ詳細情報を取得します。
	 * @param gtabiId
	 *            ぐるたびIDを指定します
	 * @param collectionId
	 *            マイスタンプ台帳IDを指定します			
	 */
	public void getGourmetDetail(String gtabiId, String collectionId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(GTABI_ID, gtabiId);
		// The collection ID is optional: null or empty leaves it out. getShopList applies the same
		// check.
		if(collectionId != null && collectionId.length() > 0) {
			params.put(COLLECTION_ID, collectionId);
		}
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_GOURMET_DETAIL_CGI, params);
	}
	
	/**
	 * POIIDの店詳細情報を取得します。
	 * @param poiId
	 */
	public void getShopDetail(String poiId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(POI_ID, poiId);
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_SHOP_DETAIL_CGI, params);
	}
	
	/**
	 * マイスタンプ台帳IDのグルメリストを取得します。
	 * @param collectionId
	 * @param index
	 * @param getCnt
	 */
	public void getGourmetList(String collectionId, int index, int getCnt) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(COLLECTION_ID, collectionId);
		params.put(INDEX, String.valueOf(index));
		params.put(GET_COUNT, String.valueOf(getCnt));
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_GOURMET_LIST_CGI, params);
	}
	
	/**
	 * ぐるたびIDの店リストを取得します。
	 * @param gtabiId
	 *            ぐるたびIDを指定します
	 * @param collectionId
	 *            マイスタンプ台帳IDを指定します
	 * @param index
	 * @param getCnt
	 */
	public void getShopList(String gtabiId, String collectionId, int index, int getCnt) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(GTABI_ID, gtabiId);
		if(collectionId != null && collectionId.length() > 0) {
			params.put(COLLECTION_ID, collectionId);
		}
		params.put(INDEX, String.valueOf(index));
		params.put(GET_COUNT, String.valueOf(getCnt));
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_SHOP_LIST_CGI, params);
	}
	
	/**
	 * 指定したIDの写真詳細情報を取得します。
	 * @param photoId
	 */
	public void getPhotographDetail(String photoId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PHOTO_ID, photoId);
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_PHOTOGRAPH_DETAIL_CGI, params);
	}
	
	/**
	 * 探検状態を送信します。
	 * @param prb 探検状態
	 * @param dtyp データのタイプ
	 * @param ptyp ptyp
	 */
	public void probeUp(String prb, String dtyp, String ptyp) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SID, KankoUser.getInstance().getSid());
		params.put("prb", prb);
		params.put("dtyp", dtyp);
		params.put("ptyp", ptyp);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + PROBE_UP_CGI, params);
	}
	
	/**
	 * 
	 * OLCテーマランドを取得します.
	 */
	public void getOlcThemeLand(String tmlId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(TML_ID, tmlId);
		params.put(OUTPUT, JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_OLC_THEME_LAND_CGI, params);
	}
	
	/**
	 * 
	 * OLCショップのリストを取得します.
	 */
	public void getOlcShopList(String tmlId, int index, int getCnt) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(TML_ID, tmlId);
		params.put(INDEX,  String.valueOf(index));
		params.put(GET_COUNT, String.valueOf(getCnt));
		params.put(OUTPUT,  JSON_FORMAT);
		
		mTask = new RequestCgi();
		mTask.execute(CGI_BASE_URL + GET_OLC_SHOP_LIST_CGI, params);
	}

	/**
	 * 引数の画像URLから_l.jpgのLサイズの画像URLを取得します
	 * @param srcUrl 変換する画像URL
	 * @return 変換後の画像URL
	 */
	public static String toLSizeUrl(String srcUrl) {
		return convertImageUrl(srcUrl, L_SIZE_SUFFIX);
	}
	/**
	 * 引数の画像URLから_m.jpgのMサイズの画像URLを取得します
	 * @param srcUrl 変換する画像URL
	 * @return 変換後の画像URL
	 */
	public static String toMSizeUrl(String srcUrl) {
		return convertImageUrl(srcUrl, M_SIZE_SUFFIX);
	}
	/**
	 * 引数の画像URLから_s.jpgのSサイズの画像URLを取得します
	 * @param srcUrl 変換する画像URL
	 * @return 変換後の画像URL
	 */
	public static String toSSizeUrl(String srcUrl) {
		return convertImageUrl(srcUrl, S_SIZE_SUFFIX);
	}

	
	private static String convertImageUrl(String srcUrl, String suffix) {

		// Replaces every match of the pattern, so toMSizeUrl turns photo_s.jpg into photo_m.jpg.
		// srcUrl must not be null.
		return srcUrl.replaceAll("_[sml].jpg", suffix);

	}
	
	/**
	 * CGIへの非同期リクエストを行い、応答を解析してリスナーへ通知するタスク
	 *
	 */
	private class RequestCgi extends AsyncTask<Object, Void, String> {

		/**
		 * Kept for the cgi_code field of synthesized error replies, so the listener can tell which
		 * endpoint failed.
		 */
		protected String mUrl;
		/**
		 * When null, a plain body is decoded with the charset the response declares (or the
		 * EntityUtils default), and a zipped body with UTF-8.
		 */
		protected String mCharSet = null;

		// オフライン時に応答を返す前の待機時間(ms)
		private final int NETWORK_OFFLINE_SLEEP_MILLIS = 50;

		/**
		 * params[0]: URL, params[1]: クエリーのMap
		 * オフライン時はネットワーク切断状態のエラー応答を返します。
		 */
		@Override
		protected String doInBackground(Object... params) {
			// Runs off the main thread and returns either the server's text or a synthesized error
			// JSON string. When a zipped reply has no entry, data stays null, and onPostExecute
			// then reports both parts as null.
			String data = null;
			mUrl = (String) params[0];
			
			// サービスが切れていればネットワークエラーなので以降の処理を行わない
			if (mAppContext != null && NetworkState.getState(mAppContext) == -1) {
				try {
					// After a 50 ms pause the offline reply is a synthesized header with status
					// 0805 and no body, and no HTTP client is created.
					Thread.sleep(NETWORK_OFFLINE_SLEEP_MILLIS, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				data = getJSONObject(STATUS_OUT_OF_SERVICE).toString();
			} else {
				// A new client is made for every request and closed in finally, whichever path the
				// request takes.
				CloseableHttpClient client = new CloseableHttpClient();

				try {

					// Every request method supplies a String-to-String map, which this unchecked
					// cast relies on.
					Map<String, String> query = (Map<String, String>) params[1];
					String getParams = editGetParams(mUrl, query);
					HttpUriRequest request;
					// The whole GET URL, base plus encoded query, decides the method. Up to 1500
					// characters goes as GET; anything longer, such as a long tour from setMyTour,
					// is sent instead as a form POST to the bare URL.
					if (getParams.length() <= GET_PARAM_MAX_LEN) {
						DbgUtil.println("CGI GEST", getParams);
						request = createGetRequest(getParams);
					} else {
						DbgUtil.println("CGI POST", mUrl);
						request = createPostRequest(mUrl, query);
					}

					HttpResponse responce = client.execute(request);
					int responceCode = responce.getStatusLine().getStatusCode();
					Header contentDisposition = responce.getFirstHeader("Content-Disposition");
					HttpEntity entity = responce.getEntity();
					// A Content-Disposition naming a.zip marks a compressed reply. Only its first
					// zip entry is read, in 4 KB chunks, and decoded as text.
					if (contentDisposition != null && contentDisposition.getValue().indexOf("filename=a.zip") != -1) {
						ZipInputStream zis = new ZipInputStream(entity.getContent());
						ByteArrayBuffer arrayBuffer = new ByteArrayBuffer(4096);
						if (zis.getNextEntry() != null) {
							int count;
							byte[] buffer = new byte[4096];
							while ((count = zis.read(buffer)) != -1)
								arrayBuffer.append(buffer, 0, count);
							data = EncodingUtils.getString(arrayBuffer.toByteArray(), (mCharSet!=null)?mCharSet:"UTF-8");
						}

					} else {
						// A reply with no entity is treated as an I/O failure and ends up as
						// status 0800.
						if (entity != null)
							if (mCharSet == null) {
								data = EntityUtils.toString(entity);

							} else {
								data = EntityUtils.toString(entity, mCharSet);
							}
						else 
							throw new IOException();
					}
					// Http応答コードが400, 500番台
					if (responceCode >= 400 && responceCode < 600) {
						
						DbgUtil.println("KankoCgi","ERROR status 400-599:" + data);
						// For any 4xx or 5xx status the body, zipped or not, is logged and
						// replaced by a synthesized header with 0803 or 0804. Other status codes
						// pass their body through unchanged.
						data = getJSONObjectFromHttpcode(responceCode);
					}

				} catch (MalformedURLException mue) {
					// MalformedURLException is a subclass of IOException, so this catch has to
					// come first for 0801 to be reported instead of 0800.
					data = getJSONObjectFromException(mue);
					mue.printStackTrace();
				} catch (IOException ioe) {
					data = getJSONObjectFromException(ioe);
					ioe.printStackTrace();

				} finally {
					client.close();
				}

				if(data != null) {
					DbgUtil.println("KankoCgi", data);					
				}
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {

			// Both parts start null. A null or unparseable result, or one without result.header,
			// reaches the listener as (null, null); a reply without a body object gives a null
			// body only. The listener is called whenever the task was not cancelled.
			JSONObject bodyObj=null, headerObj=null;
				// result失敗の応答確認
				try {
					if (result != null){
					JSONObject resultObj = new JSONObject(result).
							getJSONObject(KankoCgi.RESULT);
					
					headerObj = resultObj.getJSONObject(KankoCgi.HEADER);
					bodyObj = resultObj.optJSONObject(KankoCgi.BODY);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			mListener.onLoadedCgiCallback(bodyObj, headerObj);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task runs this instead of onPostExecute, so the listener hears nothing
			// about it.
			DbgUtil.println("KankoCgi", "task cancelled!!");
		}

		private String editGetParams(String url, Map<String, String> query) {

			// Builds url?k1=v1&k2=v2 with URL-encoded values, then drops the final character: the
			// trailing & or, when no pair was written, the ?. Pairs are added only when the map
			// holds more than one entry, so a one-entry map yields the bare URL. HashMap iteration
			// means the pairs appear in no fixed order.
			StringBuilder builder = new StringBuilder(url);
			builder.append("?");

			if (query.size() > 1) {
				for (Map.Entry<String, String> entry : query.entrySet()) {
					builder.append(entry.getKey());
					builder.append("=");
					String value = entry.getValue();
					if(value != null) {
						value = URLEncoder.encode(value);
					}
					builder.append(value);
					builder.append("&");
				}
			}
			String tmpUrl = builder.toString();

			return tmpUrl.substring(0, tmpUrl.length() - 1);
		}

		private HttpUriRequest createGetRequest(String getParam) {

			DbgUtil.println("CGIURL", getParam);

			// The string from editGetParams is already encoded, so it is used as the URI as is.
			HttpGet get = new HttpGet(getParam);
			return get;
		}

		private HttpUriRequest createPostRequest(String url,
				Map<String, String> query) throws ParseException,
				IOException {

			HttpPost post = new HttpPost(url);
			DbgUtil.println("CGIURL",post.getURI().toString());
			
			// As in editGetParams, a map with one entry or none gets no body. Otherwise every pair
			// is form-encoded as UTF-8, and null values are passed on unchanged.
			if (query.size() > 1) {

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : query.entrySet()) {
					params.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));

				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				post.setEntity(entity);
				DbgUtil.println("CGI BODY", EntityUtils.toString(entity));
				return post;
			}

			return post;

		}

		/**
		 * Maps 400–499 to 0803 and 500–599 to 0804. The only caller passes codes already inside
		 * 400–599, so the null branch is not reached from there.
		 */
		private String getJSONObjectFromHttpcode(int httpcode) {
			String errcode = null;
			
			if (httpcode >= 400 && httpcode < 500) {
				errcode = STATUS_HTTP_CLIENT_ERROR;
			} else if(httpcode >= 500 && httpcode < 600) {
				errcode = STATUS_HTTP_SERVER_ERROR;				
			}
			return (errcode == null)?null:getJSONObject(errcode).toString();
		}
		
		/**
		 * Chooses the status by exception type, testing MalformedURLException before IOException
		 * because the former is a subtype of the latter; any other type yields null.
		 */
		private String getJSONObjectFromException(Exception e) {
			String errcode = null;
			if (e instanceof JSONException) {
				errcode = STATUS_JSON_EXCEPTION;
			} else if (e instanceof MalformedURLException) {
				errcode = STATUS_MALFORMED_URL_EXCEPTION;
			} else if (e instanceof IOException) {
				errcode = STATUS_IO_EXECPTION;
			}
			
			return  (errcode == null)?null:getJSONObject(errcode).toString();
		}

		/**
		 * Builds {result:{header:{status, cgi_code, time_stamp}}} with no body, the same shape
		 * onPostExecute reads from the server, so error replies reach the listener as a header
		 * with a null body. time_stamp is the device's local time, formatted yyyyMMddHHmmss.
		 */
		private JSONObject getJSONObject(String errcode) {
			Map<String, Object> header = new HashMap<String, Object>();
			header.put("status", errcode);
			header.put("cgi_code", mUrl);
			Date timeStamp = Calendar.getInstance().getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			header.put("time_stamp", sdf.format(timeStamp));
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("header", new JSONObject(header));
			Map<String, Object> root = new HashMap<String, Object>();
			root.put("result", new JSONObject(result));
			return new JSONObject(root);
		}

	}

	public void cancel() {

		// Cancels with interruption allowed, so a blocked request thread may be interrupted. Only
		// the task in mTask is affected, and nothing happens before the first request.
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	

	/**
	 * 指定したmapのキーと値を追加します。
	 * 追加したい値がnullまたは空文字のときは追加しません。（省略できるパラメータの処理用）
	 * @param params 追加先のmap
	 * @param key 追加するエントリ名
	 * @param value 追加するエントリ値
	 */
	private static void putOptParam(Map<String, String> params, String key, String value) {
		// Used for optional search fields, so a blank value leaves its key out of the query
		// entirely rather than sending it empty.
		if (value != null && !value.equals(""))
			params.put(key, value);
	}

	/**
	 * NGワード処理
	 * @param checkString 検索文字列
	 * @return 処理結果
	 */
	public static String checkSearchInputNgWord(String checkString){
		// Returns an empty string for input that is all whitespace or that contains the platform
		// line separator. Otherwise it removes every ASCII space, full-width space and |
		// character, since the character class also lists the |. For example "a b|c" gives "abc",
		// and an empty input passes both checks and stays empty.
		String lineSeparator = System.getProperty("line.separator");
		if(checkString.matches("\\s+")){
			//全部が空白文字
			return "";
		}
		if (-1 != checkString.indexOf(lineSeparator)){
			//改行
			return "";
		}
		return checkString.replaceAll("[ |　]", "");		
	}
	/**
	 * CGIに送信するテキストの記号を全角文字に置換します。
	 * @param orgString 変換するテキスト
	 * @return 変換後のテキスト
	 */
	public static String convertProhibitedText(String orgString){
		// Each ASCII symbol in the table is replaced by its full-width form. HashMap iteration
		// order is unspecified, but no replacement contains a key, so the order cannot change the
		// result: a"b,c becomes a”b，c.
		HashMap<String, String> convertList = new HashMap<String, String>();
		convertList.put("\\", "￥");
		convertList.put("'", "’");
		convertList.put("\"", "”");
		convertList.put(",", "，");
		convertList.put(":", "：");
		convertList.put("<", "＜");
		convertList.put(">", "＞");
		convertList.put("&", "＆");
		
		String retStr = orgString;
		for(String key: convertList.keySet()){
			retStr = retStr.replace(key, convertList.get(key));
		}
		
		return retStr;
	}

	/**
	 * Implemented by the caller, it receives the reply of every task that was not cancelled, on
	 * the main thread. Synthesized errors carry the status codes above under header.status.
	 */
	public interface KankoCgiListener {
		/**
		 * @param body result.body（存在しない場合はnull）
		 * @param header result.header（解析できない場合はnull）
		 */
		public void onLoadedCgiCallback(JSONObject body, JSONObject header);
	}

}
