/*
 * Caches server data about spots, photos, tours, genres and map clusters in a local SQLite
 * database and answers callers from it through listener callbacks, as one process-wide instance.
 * setFirstContact and getMyDataUpdateInfo compare server last-update times with rows of the
 * last_update table, then fetch stale datasets or mark them stale. Each recreate method empties a
 * table and refills it from a JSON response in one transaction, records the new time and clears
 * the matching stale flag, so getters go to the network only while a flag is set. Favourite-photo
 * and icon refreshes hold locks that readers wait on before querying.
 */
package melbevel.core.english.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.app.KankoApp;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.FavoritePhoto;
import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.Kanko;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.KankoUser;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.model.TourListItem;
import melbevel.core.english.util.ImageCache;
import melbevel.core.english.util.ImageDownloader;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.RawDataDownloader;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.DialogShowable;

public class KankoDB implements DialogShowable {

    /**
     * Row id column name; every table here declares _id INTEGER PRIMARY KEY, which makes it an
     * alias of the SQLite rowid.
     */
    public static final String _ID = "_id";

    // tablename
    private static final String MY_PHOTO = "my_photo";

    /**
     * Column of last_update holding a stored time in milliseconds since the epoch; it is the same
     * string as LAST_UPDATE_TABLE.
     */
    private static final String LAST_UPDATE = "last_update";

    /**
     * Header handed to listeners by notifyKankoCgiListener when a local query produced no JSON,
     * either because nothing matched or because building the JSON threw.
     */
    private static final String NOT_FOUND_HEADER = "{\"status\":\"0200\"}";

    /**
     * Header handed to listeners when a local query produced JSON; its status equals the "0000"
     * value that the server callbacks test for success.
     */
    private static final String SUCCESS_HEADER = "{\"status\":\"0000\"}";

    private static final String PREFECTURE_CLUSTER_TABLE = "prefecture_cluster";

    public static final String PREFECTURE_CODE = "prefecture_code";

    public static final String PREFECTURE_NAME = "prefecture_name";

    /**
     * Single shared instance, created by getInstance and cleared by shutdown.
     */
    private static KankoDB sInstance;

    /**
     * Opens kanko.db and builds its schema on first use; every read and write in this class goes
     * through it.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Context from the first getInstance call; later calls with other contexts don't replace it.
     * recreateGenreTable uses it for KankoPreferences.
     */
    private Context mContext;

    /**
     * These flags all start true, so a fresh instance treats each dataset as needing a fetch until
     * something sets the flag false; for fetched datasets that happens when their recreate method
     * reaches setTransactionSuccessful.
     */
    private boolean mTopUpdated = true;

    /**
     * Decides whether getFavoritePhotos fetches from the server or reads the table directly;
     * getMyDataUpdateInfo sets it from server times.
     */
    private boolean mFavoritePhotoUpdated = true;

    private boolean mMyBadgeUpdated = true;

    /**
     * Decides whether getMyTours fetches; getMyDataUpdateInfo only sets it, so the fetch waits for
     * the next getMyTours call.
     */
    private boolean mMyTourUpdated = true;

    /**
     * Stale flag for map_genre, set in setFirstContact and cleared when recreateGenreTable("0",
     * ...) commits.
     */
    private boolean mMapGrenreUpdated = true;

    private boolean mPhotoGenreUpdated = true;

    /**
     * Set in setFirstContact and cleared by the cluster rebuilds; getClusterTod and getClusterArea
     * read only the local tables and don't consult it.
     */
    private boolean mClusterTodUpdated = true;

    private boolean mClusterAreaUpdated = true;

    private static final String LAST_UPDATE_TABLE = "last_update";

    /**
     * Positions in last_update, matching CREATE TABLE order _id, info_name, last_update;
     * getLocalLastupdate reads position 2.
     */
    public static final int LAST_UPDATE_TBL__ID_INDEX = 0;

    public static final int LAST_UPDATE_TBL_INFO_NAME_INDEX = 1;

    public static final int LAST_UPDATE_TBL_LAST_UPDATE_INDEX = 2;

    public static final String DATABASE_NAME = "kanko.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases created at the older
     * version.
     */
    private static final int DATABASE_VERSION = 1;

    @SuppressWarnings("unused")
    private static final String ICON_PATH = "icon_path";

    /**
     * Pending favourite-photo request kept so cancelGetFavoritePhotos can reach it; null whenever
     * no such request is in flight.
     */
    private KankoCgi mCgiGetFavoritePhotos;

    /**
     * Pending tour request, kept for cancelGetMyTours in the same way.
     */
    private KankoCgi mCgiGetMyTours;

    @SuppressWarnings("unused")
    private static final String CNT = "cnt";

    @SuppressWarnings("unused")
    private static final String DATA_LIST = "data_list";

    private static final String CLUSTER_AREA = "cluster_area";

    private static final String CLUSTER_TOD = "cluster_tod";

    public static final String POI_NAME_KANA = "poi_name_kana";

    public static final String POI_NAME = "poi_name";

    public static final String REPRESENTATIVE_PHOTO_ID = "representative_photo_id";

    public static final String REGIST_DATE = "regist_date";

    public static final String UPDATE_DATE = "update_date";

    public static final String AREA_CD = "area_cd";

    public static final String AREA_NAME = "area_name";

    private static final String PHOTO_GENRE_TABLE = "photo_genre";

    public static final String PHOTO_NAME = "photo_name";

    public static final String PHOTO_NAME_KANA = "photo_name_kana";

    public static final String PHOTO_ID = "photo_id";

    public static final String STAYTIME = "staytime";

    public static final String STAY_TIME = "stay_time";

    public static final String POI_ID = "poi_id";

    public static final String DID = "did";

    public static final String COLLECTION_NAME = "collection_name";

    public static final String COLLECTION_ID = "collection_id";

    public static final String VISIT_LEVEL = "visit_level";

    public static final String NAVITYPE = "navitype";

    public static final String VISIT_NAME = "visit_name";

    public static final String VISIT_NUMBER = "visit_number";

    public static final String PHOTO_URL = "photo_url";

    public static final String INFO_NAME = "info_name";

    public static final String ICON_ID = "icon_id";

    /**
     * Named LON but holds the server key lgtd, as LAT below holds lttd; these strings serve both
     * as JSON keys and as column names.
     */
    public static final String LON = "lgtd";

    private static final String COLLECTION_CLUSTER_TABLE = "collection_cluster";

    public static final String LAT = "lttd";

    public static final String MAX_LEVEL = "max_lvl";

    public static final String MIN_LEVEL = "min_lvl";

    public static final String ADDRESS = "address";

    public static final String ADDRESS_CD = "address_cd";

    public static final String TEL = "tel";

    public static final String IMAGE = "image";

    public static final String STAMP_FLAG = "stamp_flg";

    public static final String JUMP_LAT = "jump_lttd";

    public static final String JUMP_LEVEL = "jump_lvl";

    public static final String TRAVEL_TIME = "travel_time";

    public static final String JUMP_LON = "jump_lgtd";

    public static final String DISTANCE = "distance";

    public static final String FARE = "fare";

    public static final String VAL01 = "val01";

    public static final String FOLDER_ID = "folder_id";

    /**
     * View listing spots that have a favourite photo with info_type '0'; isFavPoi tests only
     * whether any row exists.
     */
    private static final String FAVORITE_POI_VIEW = "favorite_poi";

    public static final int FAVORITE_POI_VIEW_POI_ID_INDEX = 1;

    /**
     * The view aliases kanko._id as id rather than _id, so these positions are the way to address
     * its columns.
     */
    public static final int FAVORITE_POI_VIEW_ID_INDEX = 0;

    public static final int COLLECTION_CL_TBL_JUMP_LGTD_INDEX = 9;

    public static final int COLLECTION_CL_TBL_JUMP_LTTD_INDEX = 8;

    public static final int COLLECTION_CL_TBL_JUMP_LEVEL_INDEX = 7;

    public static final int COLLECTION_CL_TBL_MAX_LEVEL_INDEX = 6;

    public static final int COLLECTION_CL_TBL_MIN_LEVEL_INDEX = 5;

    public static final int COLLECTION_CL_TBL_LON_INDEX = 4;

    public static final int COLLECTION_CL_TBL_LAT_INDEX = 3;

    public static final int COLLECTION_CL_TBL_COLLECTION_NAME_INDEX = 2;

    public static final int COLLECTION_CL_TBL_COLLECTION_ID_INDEX = 1;

    /**
     * Positions in collection_cluster, in CREATE TABLE order; createClusterAreaJSONObject reads by
     * these numbers, so reordering the columns means changing them too.
     */
    public static final int COLLECTION_CL_TBL__ID_INDEX = 0;

    public static final String PIN_TYPE = "pin_type";

    public static final int KANKO_TBL_REPRESENTATIVE_PHOTO_ID_INDEX = 13;

    public static final int KANKO_TBL_STAMP_FLG_INDEX = 12;

    public static final int KANKO_TBL_STAY_TIME_INDEX = 11;

    public static final int KANKO_TBL_LGTD_INDEX = 10;

    public static final int KANKO_TBL_LTTD_INDEX = 9;

    public static final int PREF_CL_TBL_JUMP_LGTD_INDEX = 9;

    public static final int PREF_CL_TBL_JUMP_LTTD_INDEX = 8;

    public static final int PREF_CL_TBL_JUMP_LEVEL_INDEX = 7;

    public static final int PREF_CL_TBL_MAX_LEVEL_INDEX = 6;

    public static final int PREF_CL_TBL_MIN_LEVEL_INDEX = 5;

    public static final int PREF_CL_TBL_LGTD_INDEX = 4;

    public static final int PREF_CL_TBL_LTTD_INDEX = 3;

    public static final int PREF_CL_TBL_PREFECTURE_NAME_INDEX = 2;

    public static final int PREF_CL_TBL_PREFECTURE_CODE_INDEX = 1;

    /**
     * Positions in prefecture_cluster, in CREATE TABLE order; createClusterTodJSONObject reads by
     * these numbers.
     */
    public static final int PREF_CL_TBL__ID = 0;

    private static final String MAP_GENRE_TABLE = "map_genre";

    public static final int MAP_GENRE_TBL_DEFAULT_ON_INDEX = 3;

    public static final int MAP_GENRE_TBL_GENRE_CATEGORY_INDEX = 2;

    public static final int MAP_GENRE_TBL_GENRE_CD_INDEX = 1;

    /**
     * Positions in map_genre; photo_genre has the same layout and the same numbers, so either set
     * indexes either table in createGenreJSONObject.
     */
    public static final int MAP_GENRE_TBL__ID_INDEX = 0;

    public static final int PHOTO_GENRE_TBL_DEFAULT_ON_INDEX = 3;

    public static final int PHOTO_GENRE_TBL_GENRE_CATEGORY_INDEX = 2;

    public static final int PHOTO_GENRE_TBL_GENRE_CD_INDEX = 1;

    public static final int PHOTO_GENRE_TBL__ID_INDEX = 0;

    /**
     * Column and JSON key for the per-genre value dc; it arrives as an integer, is stored in a
     * TEXT column and read back with getInt.
     */
    public static final String DEFAULT_ON = "dc";

    public static final String GENRE_CATEGORY = "genre_category";

    public static final String GENRE_CD = "genre_cd";

    private static final String PHOTO_TABLE = "photo";

    public static final int PHOTO_TBL_POI_ID_INDEX = 13;

    public static final int PHOTO_TBL_LON_INDEX = 12;

    public static final int PHOTO_TBL_LAT_INDEX = 11;

    public static final int PHOTO_TBL_STAY_TIME_INDEX = 10;

    public static final int PHOTO_TBL_PHOTO_URL_INDEX = 9;

    public static final int PHOTO_TBL_PHOTO_INFO_TYPE_INDEX = 8;

    public static final int PHOTO_TBL_PHOTO_GENRE_CODE_INDEX = 7;

    public static final int PHOTO_TBL_PHOTO_GENRE_CATEGORY_INDEX = 6;

    public static final int PHOTO_TBL_AREA_NAME_INDEX = 5;

    public static final int PHOTO_TBL_AREA_CD_INDEX = 4;

    public static final int PHOTO_TBL_PHOTO_NAME_KANA_INDEX = 3;

    public static final int PHOTO_TBL_PHOTO_NAME_INDEX = 2;

    public static final int PHOTO_TBL_PHOTO_ID_INDEX = 1;

    /**
     * Positions in the photo table, in CREATE TABLE order 0 to 13.
     */
    public static final int PHOTO_TBL__ID_INDEX = 0;

    public static final String INFO_TYPE = "info_type";

    public static final String CONT_DIVISION = "cont_division";

    public static final int KANKO_TBL_ICON_ID_INDEX = 14;

    public static final int KANKO_TBL_CONT_DIVISION_INDEX = 7;

    public static final int KANKO_TBL_PIN_TYPE_INDEX = 8;

    public static final int KANKO_TBL_TEL_INDEX = 6;

    public static final int KANKO_TBL_ADDRESS_INDEX = 5;

    public static final int KANKO_TBL_ADDRESS_CD_INDEX = 4;

    public static final int KANKO_TBL_POI_NAME_KANA_INDEX = 3;

    public static final int KANKO_TBL_POI_NAME_INDEX = 2;

    public static final int KANKO_TBL_POI_ID_INDEX = 1;

    /**
     * Positions in the kanko table, in CREATE TABLE order 0 to 14, with lttd and lgtd at 9 and 10.
     */
    public static final int KANKO_TBL__ID_INDEX = 0;

    private static final String KANKO_TABLE = "kanko";

    public static final int TOUR_TBL_UPDATE_DATE_INDEX = 7;

    public static final int TOUR_TBL_REGIST_DATE_INDEX = 6;

    public static final int TOUR_TBL_VAL01_INDEX = 5;

    public static final int TOUR_TBL_NAVITYPE_INDEX = 4;

    public static final int TOUR_TBL_TOTAL_TIME_INDEX = 3;

    public static final int TOUR_TBL_TOUR_NAME_INDEX = 2;

    public static final int TOUR_TBL_DID_INDEX = 1;

    /**
     * Positions in the tour table, in CREATE TABLE order 0 to 7.
     */
    public static final int TOUR_TBL__ID_INDEX = 0;

    public static final String TOUR_NAME = "tour_name";

    public static final String TOTAL_TIME = "total_time";

    private static final String TOUR_TABLE = "tour";

    private static final String TOUR_DETAIL_TABLE = "tour_detail";

    public static final int TOUR_DETAIL_DID_INDEX = 13;

    public static final int TOUR_DETAIL_NAVITYPE_INDEX = 12;

    public static final int TOUR_DETAIL_TRAVEL_TIME_INDEX = 11;

    public static final int TOUR_DETAIL_DISTANCE_INDEX = 10;

    public static final int TOUR_DETAIL_POI_ID_INDEX = 9;

    public static final int TOUR_DETAIL_LON_INDEX = 8;

    public static final int TOUR_DETAIL_LAT_INDEX = 7;

    public static final int TOUR_DETAIL_FARE_INDEX = 6;

    public static final int TOUR_DETAIL_PIN_TYPE_INDEX = 5;

    public static final int TOUR_DETAIL_STAYTIME_INDEX = 4;

    public static final int TOUR_DETAIL_VISIT_LEVEL_INDEX = 3;

    public static final int TOUR_DETAIL_VISIT_NAME_INDEX = 2;

    public static final int TOUR_DETAIL_VISIT_NUMBER_INDEX = 1;

    public static final int TOUR_DETAIL_TBL__ID_INDEX = 0;

    /**
     * Column the my_tour view computes by counting a tour's tour_detail rows.
     */
    public static final String SPOTO_COUNT = "spot_count";

    public static final int MY_TOUR_VIEW_REGIST_DATE_INDEX = 6;

    public static final int MY_TOUR_VIEW_NAVITYPE_INDEX = 5;

    public static final int MY_TOUR_VIEW_SPOT_COUNT_INDEX = 4;

    public static final int MY_TOUR_VIEW_TOTAL_TIME_INDEX = 3;

    public static final int MY_TOUR_VIEW_TOUR_NAME_INDEX = 2;

    public static final int MY_TOUR_VIEW_DID_INDEX = 1;

    /**
     * Positions in the my_tour view's select list: _id, did, tour_name, total_time, spot_count,
     * navitype, regist_date.
     */
    public static final int MY_TOUR_VIEW__ID_INDEX = 0;

    private static final String MY_TOUR_VIEW = "my_tour";

    public static final int MY_PHOTO_VIEW_CONT_DIVISION_INDEX = 18;

    public static final int MY_PHOTO_VIEW_PIN_TYPE_INDEX = 19;

    public static final int MY_PHOTO_VIEW_TEL_INDEX = 17;

    public static final int MY_PHOTO_VIEW_ADDRESS_INDEX = 16;

    public static final int MY_PHOTO_VIEW_ADDRESS_CD_INDEX = 15;

    public static final int MY_PHOTO_VIEW_POI_NAME_KANA_INDEX = 14;

    public static final int MY_PHOTO_VIEW_POI_NAME_INDEX = 13;

    public static final int MY_PHOTO_VIEW_POI_ID_INDEX = 12;

    public static final int MY_PHOTO_VIEW_REPRESENT_FLG_INDEX = 11;

    public static final int MY_PHOTO_VIEW_PHOTO_URL_INDEX = 10;

    public static final int MY_PHOTO_VIEW_INFO_TYPE_INDEX = 9;

    public static final int MY_PHOTO_VIEW_GENRE_CATEGORY_INDEX = 7;

    public static final int MY_PHOTO_VIEW_AREA_NAME_INDEX = 6;

    public static final int MY_PHOTO_VIEW_AREA_CD_INDEX = 5;

    public static final int MY_PHOTO_VIEW_PHOTO_NAME_KANA_INDEX = 4;

    public static final int MY_PHOTO_VIEW_PHOTO_NAME_INDEX = 3;

    public static final int MY_PHOTO_VIEW_PHOTO_ID_INDEX = 2;

    public static final int MY_PHOTO_VIEW_DID_INDEX = 1;

    /**
     * Positions in the my_photo view's select list; createFavoritePhotos reads every column by
     * these numbers, so changing the view's column order means changing these.
     */
    public static final int MY_PHOTO_VIEW__ID_INDEX = 0;

    public static final int MY_PHOTO_VIEW_LON_INDEX = 21;

    public static final int MY_PHOTO_VIEW_LAT_INDEX = 20;

    public static final int MY_PHOTO_VIEW_GENRE_CD_INDEX = 8;

    /**
     * Activity registered through DialogShowable; updateFirstContactInfo captures it at call time
     * and showCommunicateError checks it before showing a dialog.
     */
    private Activity mActivity;

    /**
     * Same string as MY_PHOTO: the view, the JSON section of favourite photos and the last_update
     * info name all share it, which is how getMyDataUpdateInfo and setLastUpdate meet on one row.
     */
    private static final String MY_PHOTO_VIEW = "my_photo";

    public static final int MY_COLLECTION_VIEW_BADGE_CNT_INDEX = 10;

    public static final int MY_COLLECTION_VIEW_POI_CNT_INDEX = 9;

    public static final int MY_COLLECTION_VIEW_DOCIMG_URL_INDEX = 8;

    public static final int MY_COLLECTION_VIEW_DOCIMG_ID_INDEX = 7;

    public static final int MY_COLLECTION_VIEW_PHOTO_URL_INDEX = 6;

    public static final int MY_COLLECTION_VIEW_PHOTO_ID_INDEX = 5;

    public static final int MY_COLLECTION_VIEW_INTRODUCTION_INDEX = 4;

    public static final int MY_COLLECTION_VIEW_COLLECTION_NAME_INDEX = 3;

    public static final int MY_COLLECTION_VIEW_COLLECTION_ID_INDEX = 2;

    public static final int MY_COLLECTION_VIEW_DID_INDEX = 1;

    public static final int MY_COLLECTION_VIEW__ID_INDEX = 0;

    /**
     * JSON section and last_update info name for badge icons; getMyDataUpdateInfo compares against
     * the row recreateMyIconTable writes under this name.
     */
    private static final String MY_BADGE = "my_badge";

    public static final String FOLDER_NAME = "folder_name";

    /**
     * Name of the my_tour view and also of the JSON section and last_update row written by
     * recreateMyTourTable.
     */
    private static final String MY_TOUR = "my_tour";

    public static final int FAVORITE_COLLECTION_TBL_UPDATE_DATE_INDEX = 5;

    public static final int FAVORITE_COLLECTION_TBL_REGIST_DATE_INDEX = 4;

    public static final int FAVORITE_COLLECTION_TBL_VAL01_INDEX = 3;

    public static final int FAVORITE_COLLECTION_TBL_COLLECTION_ID_INDEX = 2;

    public static final int FAVORITE_COLLECTION_TBL_DID_INDEX = 1;

    public static final int FAVORITE_COLLECTION_TBL__ID_INDEX = 0;

    private static final String FAVORITE_PHOTO_TABLE = "favorite_photo";

    public static final int FAVORITE_PHOTO_TBL_PHOTO_ID_INDEX = 7;

    public static final int FAVORITE_PHOTO_TBL_UPDATE_DATE_INDEX = 6;

    public static final int FAVORITE_PHOTO_TBL_REGIST_DATE_INDEX = 5;

    public static final int FAVORITE_PHOTO_TBL_VAL01_INDEX = 4;

    public static final int FAVORITE_PHOTO_TBL_FOLDER_NAME_INDEX = 3;

    public static final int FAVORITE_PHOTO_TBL_FOLDER_ID_INDEX = 2;

    public static final int FAVORITE_PHOTO_TBL_DID_INDEX = 1;

    /**
     * Positions in favorite_photo, in CREATE TABLE order 0 to 7.
     */
    public static final int FAVORITE_PHOTO_TBL__ID_INDEX = 0;

    private static final String MY_ICON_TABLE = "my_icon";

    /**
     * Positions in my_icon: _id, poi_id, icon_url.
     */
    public static final int MY_ICON_TBL_FILE_NAME_INDEX = 2;

    public static final int MY_ICON_TBL_POI_ID_INDEX = 1;

    public static final String ICON_URL = "icon_url";

    public static final int MY_ICON_TBL__ID_INDEX = 0;

    private static final String ICON_TABLE = "icon";

    public static final int ICON_TBL_IMAGE_INDEX = 3;

    public static final int ICON_TBL_ICON_URL_INDEX = 2;

    public static final int ICON_TBL_ICON_ID_INDEX = 1;

    public static final int ICON_TBL__ID_INDEX = 0;

    /**
     * Icon requests made while an icon refresh holds mMyIconLock; non-null only between the first
     * such request and the moment the waiting task replays them.
     */
    private List<IconLoadRequest> mIconLoadRequests;

    /**
     * Held by updateFavoritePhotos from the call until its callback path finishes; readers call
     * isLocked and, when set, wait with lock/unlock on a background thread before querying.
     */
    private ReentrantLock mFavoritePhotoLock = new ReentrantLock();

    /**
     * Start time of the newest favourite-photo refresh; a running recreateFavoritePhotoTable
     * compares its own stamp with this after each item and rolls back once a newer refresh has
     * started.
     */
    private long mFavoritePhotoUpdateTime = 0;

    /**
     * Same scheme as mFavoritePhotoLock, for the badge icon refresh started by updateMyIcons.
     */
    private ReentrantLock mMyIconLock = new ReentrantLock();

    /**
     * Stamp of the newest icon refresh, compared by recreateMyIconTable after each inserted row.
     */
    private long mMyIconUpdateTime = 0;

    /**
     * Parses server times of the form yyyyMMddHHmmss in the default time zone; shared by all
     * callers, so getCgiDate synchronizes on it because SimpleDateFormat keeps parse state between
     * calls.
     */
    private static SimpleDateFormat sCgiDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Map level values from control_info; these defaults apply until setFirstContact overwrites
     * them.
     */
    private int mPoiSearchLevel = 13;

    private int mMarkerSearchLevel = 10;

    /**
     * free_period from control_info, stored as received.
     */
    private int mFreePeriod = 0;
    
    /**
     * Receives favourite photos from getFavoritePhotos; the code here passes false as cancelled to
     * onSuccess and true to onFailed.
     */
    public interface FavoritePhotoLoadListener {

        void onSuccess(List<FavoritePhoto> photoAndSubjects, boolean cancelled);

        void onFailed(boolean cancelled);
    }

    /**
     * Receives tour list items from getMyTours, with the same false/true pattern for cancelled.
     */
    public interface MyTourLoadListener {

        void onSuccess(List<TourListItem> tours, boolean cancelled);

        void onFailed(boolean cancelled);
    }

    /**
     * Receives favourite photos inside a map area from getFavoritePois, one per spot.
     */
    public interface PhotoAndSubjectsLoadListener {

        void onSuccess(List<? extends PhotoAndSubject> photoAndSubjects, boolean cancelled);

        void onFailed(boolean cancelled);
    }

    /**
     * Receives the answer of isFavoritePoi; only onSuccess is called by this class.
     */
    public interface FavoritePoiListener {

        void onSuccess(boolean isFavorite, boolean cancelled);

        void onFailed(boolean cancelled);
    }

    /**
     * Creates kanko.db with all its tables, one index and three views on first open; the outer
     * class does every query through it.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {

            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Tables come first and the index and views last, so each view is created after the
            // tables it joins.
            createPhotoTable(db);
            createKankoTable(db);
            createPrefectureClusterTable(db);
            createCollectionClusterTable(db);
            createMapGenreTable(db);
            createPhotoGenreTable(db);
            createIconTable(db);
            createMyIconTable(db);
            createFavoritePhotoTable(db);
            createCheckInTable(db);
            createTourTable(db);
            createTourDetailTable(db);
            createLastUpdateTable(db);
            createIndex(db);
            createMyPhotoView(db);
            createMyTourView(db);
            createFavoritePoiView(db);
        }

        /**
         * Left empty: at DATABASE_VERSION 1 it isn't reached, and after a version raise existing
         * databases would keep their current schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private void createPhotoTable(SQLiteDatabase db) {

            // Photo rows are upserted by photo_id from both favourite-photo and tour responses and
            // no method here deletes them, so the table grows across refreshes.
            db.execSQL("CREATE TABLE photo (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "photo_id TEXT, " +
                    "photo_name TEXT, " +
                    "photo_name_kana TEXT, " +
                    "area_cd TEXT, " +
                    "area_name TEXT, " +
                    "genre_category TEXT, " +
                    "genre_cd TEXT, " +
                    "info_type TEXT, " +
                    "photo_url TEXT, " +
                    "stay_time INTEGER, " +
                    "lttd INTEGER, " +
                    "lngt INTEGER, " +
                    "poi_id TEXT " +
                    ");");
        }

        private void createKankoTable(SQLiteDatabase db) {

            // Spot rows are upserted by poi_id from favourite-photo data and also kept across
            // refreshes; lttd and lgtd hold Integer.MIN_VALUE when the server sent no coordinate.
            db.execSQL("CREATE TABLE " +
                    "kanko (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "poi_id TEXT, " +
                    "poi_name TEXT, " +
                    "poi_name_kana TEXT, " +
                    "address_cd TEXT, " +
                    "address TEXT, " +
                    "tel TEXT, " +
                    "cont_division TEXT, " +
                    "pin_type INTEGER, " +
                    "lttd INTEGER, " +
                    "lgtd INTEGER, " +
                    "stay_time INTEGER, " +
                    "stamp_flg INTEGER, " +
                    "representative_photo_id TEXT, " +
                    "icon_id TEXT " +
                    ");");
        }

        private void createPrefectureClusterTable(SQLiteDatabase db) {

            // One row per prefecture cluster; min_lvl and max_lvl bound the map scales for which
            // createClusterTodJSONObject returns the row.
            db.execSQL("CREATE TABLE " +
                    "prefecture_cluster (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "prefecture_code TEXT, " +
                    "prefecture_name TEXT, " +
                    "lttd INTEGER, " +
                    "lgtd INTEGER, " +
                    "min_lvl INTEGER, " +
                    "max_lvl INTEGER, " +
                    "jump_lvl INTEGER, " +
                    "jump_lttd INTEGER, " +
                    "jump_lgtd INTEGER " +
                    ");");
        }

        private void createCollectionClusterTable(SQLiteDatabase db) {

            // Same layout as prefecture_cluster, keyed by collection; createClusterAreaJSONObject
            // filters it by level range and by position.
            db.execSQL("CREATE TABLE " +
                    "collection_cluster (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "collection_id TEXT, " +
                    "collection_name TEXT, " +
                    "lttd INTEGER, " +
                    "lgtd INTEGER, " +
                    "min_lvl INTEGER, " +
                    "max_lvl INTEGER, " +
                    "jump_lvl INTEGER, " +
                    "jump_lttd INTEGER, " +
                    "jump_lgtd INTEGER " +
                    ");");
        }

        private void createMapGenreTable(SQLiteDatabase db) {

            // Rebuilt whole by recreateGenreTable("0", ...); photo_genre below has the identical
            // layout and is rebuilt with code "1".
            db.execSQL("CREATE TABLE " +
                    "map_genre (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "genre_cd TEXT, " +
                    "genre_category TEXT, " +
                    "dc TEXT " +
                    ");");
        }

        private void createPhotoGenreTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " +
                    "photo_genre (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "genre_cd TEXT, " +
                    "genre_category TEXT, " +
                    "dc TEXT " +
                    ");");
        }

        private void createIconTable(SQLiteDatabase db) {

            // Stores downloaded icon bytes keyed by icon_url; deleteAllIconImage empties it when
            // the server's badge icon time moves ahead.
            db.execSQL("CREATE TABLE icon (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "icon_url TEXT, " +
                    "image BLOB " +
                    ");");
        }

        private void createMyIconTable(SQLiteDatabase db) {

            // Maps each poi_id to an icon URL made of icon_path plus file name; rebuilt whole by
            // recreateMyIconTable.
            db.execSQL("CREATE TABLE " +
                    "my_icon (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "poi_id TEXT, " +
                    "icon_url TEXT " +
                    ");");
        }

        private void createFavoritePhotoTable(SQLiteDatabase db) {

            // did is UNIQUE, so a second item with the same did in one response fails its insert
            // (SQLiteDatabase.insert returns -1) and the row from the first item stays.
            db.execSQL("CREATE TABLE " +
                    "favorite_photo (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "did TEXT UNIQUE, " +
                    "folder_id TEXT, " +
                    "folder_name TEXT, " +
                    "val01 TEXT, " +
                    "regist_date INTEGER, " +
                    "update_date INTEGER, " +
                    "photo_id TEXT " +
                    ");");
        }

        private void createCheckInTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE check_in (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "did TEXT, " +
                    "poi_id TEXT, " +
                    "val01 TEXT, " +
                    "regist_date TEXT, " +
                    "update_date TEXT " +
                    ");");
        }

        private void createTourTable(SQLiteDatabase db) {

            // One row per saved tour; its stops are in tour_detail under the same did.
            db.execSQL("CREATE TABLE " +
                    "tour (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "did TEXT, " +
                    "tour_name TEXT, " +
                    "total_time INTEGER, " +
                    "navitype TEXT, " +
                    "val01 TEXT, " +
                    "regist_date INTEGER, " +
                    "update_date INTEGER " +
                    ");");
        }

        private void createTourDetailTable(SQLiteDatabase db) {

            // Stops of each tour: visit_number is 0 for the start, 1..n for waypoints and n+1 for
            // the destination, as written by recreateMyTourTable.
            db.execSQL("CREATE TABLE " +
                    "tour_detail (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "visit_number INTEGER, " +
                    "visit_name TEXT, " +
                    "visit_level TEXT, " +
                    "staytime INTEGER, " +
                    "pin_type INTEGER, " +
                    "fare INTEGER, " +
                    "lttd INTEGER, " +
                    "lgtd INTEGER, " +
                    "poi_id TEXT, " +
                    "cont_division TEXT, " +
                    "photo_id TEXT, " +
                    "distance INTEGER, " +
                    "travel_time INTEGER, " +
                    "navitype TEXT, " +
                    "did TEXT " +
                    ");");
        }

        private void createLastUpdateTable(SQLiteDatabase db) {

            // One row per dataset name holding the server time of its last committed rebuild; a
            // missing row reads as 0 in getLocalLastupdate.
            db.execSQL("CREATE TABLE " +
                    "last_update (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "info_name TEXT, " +
                    "last_update INTEGER " +
                    ");");
        }

        private void createIndex(SQLiteDatabase db) {

            // Supports the poi_id lookup in getIconImageUrl, which runs for every icon request.
            db.execSQL("CREATE INDEX my_icon_poi_id_index ON my_icon (poi_id);");
        }

        private void createMyPhotoView(SQLiteDatabase db) {

            // Joins each favourite to its photo and then its spot; favourites whose photo or spot
            // row is missing drop out. represent_flg is 1 when the favourite is the spot's
            // representative photo and 0 otherwise, and for spot rows written by
            // recreateFavoritePhotoTable the column is never NULL, so the comparison never yields
            // NULL.
            db.execSQL("CREATE VIEW my_photo AS SELECT favorite_photo._id AS _id, favorite_photo.did AS did, favorite_photo.photo_id AS photo_id, photo.photo_name AS photo_name, photo.photo_name_kana AS photo_name_kana, photo.area_cd AS area_cd, photo.area_name AS area_name, photo.genre_category AS genre_category, photo.genre_cd AS genre_cd, photo.info_type AS info_type, photo.photo_url AS photo_url, CAST(favorite_photo.photo_id = " +
                    "\t\tkanko.representative_photo_id AS INTEGER) AS represent_flg, kanko.poi_id AS poi_id, kanko.poi_name AS poi_name, kanko.poi_name_kana AS poi_name_kana, kanko.address_cd AS address_cd, kanko.address AS address, kanko.tel AS tel, kanko.cont_division AS cont_division, kanko.pin_type AS pin_type, kanko.lttd AS lttd, kanko.lgtd AS lgtd FROM favorite_photo " +
                    "\tINNER JOIN photo " +
                    "\t\tON favorite_photo.photo_id = photo.photo_id " +
                    "\tINNER JOIN kanko " +
                    "\t\tON photo.poi_id = kanko.poi_id " +
                    ";");
        }

        private void createMyTourView(SQLiteDatabase db) {

            // Groups tour_detail rows by did, so spot_count counts all stops including start and
            // destination: a tour with two waypoints gives 4. Tours without detail rows drop out
            // of the view, and the most recently updated tour comes first.
            db.execSQL("CREATE VIEW my_tour AS SELECT tour._id AS _id, tour.did AS did, tour.tour_name AS tour_name, tour.total_time AS total_time, COUNT(tour_detail.visit_number) AS spot_count, tour.navitype AS navitype, tour.regist_date AS regist_date FROM tour " +
                    " INNER JOIN tour_detail " +
                    " \tON tour.did = tour_detail.did GROUP BY tour.did ORDER BY tour.update_date DESC ;");
        }

        private void createFavoritePoiView(SQLiteDatabase db) {

            // Lists a spot once per favourite photo of it whose info_type is '0', so one spot can
            // appear several times; the first column is aliased id, not _id.
            db.execSQL("CREATE VIEW favorite_poi AS SELECT kanko._id AS id, kanko.poi_id AS poi_id FROM kanko " +
                    "\tINNER JOIN photo " +
                    "\t\tON kanko.poi_id = photo.poi_id " +
                    "\tINNER JOIN favorite_photo " +
                    "\t\tON photo.photo_id = favorite_photo.photo_id WHERE info_type = '0' ;");
        }
    }

    /**
     * Private so that getInstance controls creation; SQLiteOpenHelper doesn't open the file until
     * the first getReadableDatabase or getWritableDatabase call.
     */
    private KankoDB(Context context) {

        mContext = context;
        mOpenHelper = new DatabaseHelper(context);
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context argument
     * matters only on that first call.
     */
    public static synchronized KankoDB getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new KankoDB(context);
        }
        return sInstance;
    }

    /**
     * Closes the database and drops the singleton; the next getInstance builds a new object whose
     * flags are all true again, so its getters fetch from the server.
     */
    public void shutdown() {

        mOpenHelper.getWritableDatabase().close();
        sInstance = null;
    }

    public boolean isTopUpdated() {

        return mTopUpdated;
    }

    public void setTopUpdated(boolean updated) {

        mTopUpdated = updated;
    }

    public boolean isFavoritePhotoUpdated() {

        return true;
    }

    public void setFavoritePhotoUpdated(boolean updated) {

        mFavoritePhotoUpdated = updated;
    }

    public boolean isMyBadgeUpdated() {

        return mMyBadgeUpdated;
    }

    public void setMyBadgeUpdated(boolean updated) {

        mMyBadgeUpdated = updated;
    }

    public boolean isMyTourUpdated() {

        return mMyTourUpdated;
    }

    public void setMyTourUpdated(boolean updated) {

        mMyTourUpdated = updated;
    }

    public boolean isMapGrenreUpdated() {

        return mMapGrenreUpdated;
    }

    public void setMapGrenreUpdated(boolean updated) {

        mMapGrenreUpdated = updated;
    }

    public boolean isPhotoGenreUpdated() {

        return mPhotoGenreUpdated;
    }

    public void setPhotoGenreUpdated(boolean updated) {

        mPhotoGenreUpdated = updated;
    }

    public int getPoiSearchLevel() {
        return mPoiSearchLevel;
    }

    public void setPoiSearchLevel(int poiSearchLevel) {
        mPoiSearchLevel = poiSearchLevel;
    }

    public int getMarkerSearchLevel() {
        return mMarkerSearchLevel;
    }

    public void setMarkerSearchLevel(int markerSearchLevel) {
        mMarkerSearchLevel = markerSearchLevel;
    }

    public int getmFreePeriod() {
        return mFreePeriod;
    }

    public void setmFreePeriod(int mFreePeriod) {
        this.mFreePeriod = mFreePeriod;
    }

    /**
     * Handles the first-contact response: stores control values and the session id, then for each
     * of four datasets compares the server time with the stored one and ORs a bit into getFlag, so
     * one updateFirstContactInfo request covers every stale set. Example: only map genres and
     * prefecture clusters newer gives 0x80 | 0x20 = 0xA0. A missing key throws JSONException, and
     * values assigned before that point stay assigned.
     */
    public void setFirstContact(Context context, JSONObject json) throws JSONException, ParseException {
        int getFlag = 0;

        JSONObject controlInfo = json.getJSONObject("control_info");
        mPoiSearchLevel = controlInfo.getInt("poi_search_lvl");
        mMarkerSearchLevel = controlInfo.getInt("marker_search_lvl");
        mFreePeriod = controlInfo.getInt("free_period");

        JSONObject userInfo = json.getJSONObject("user_info");
        KankoUser.getInstance().setSid(userInfo.getString("sid"));

        JSONObject versionInfo = json.getJSONObject("version_info");

        long lastUpdate;
        long localLastUpdate;
        // 地図用ジャンル情報を最新化すべきかを判定
        lastUpdate = getCgiDate(versionInfo, "genre_layer_lastupdate");
        // getLocalLastupdate returns 0 when no row exists, so on a fresh database any positive
        // server time marks the dataset stale; a "-" time reads as now and so compares newer than
        // any past stored time.
        localLastUpdate = getLocalLastupdate("genre_layer");
        mMapGrenreUpdated = lastUpdate > localLastUpdate;
        getFlag |= mMapGrenreUpdated ? 0x80 : 0;
        // 写真用ジャンル情報を最新化すべきかを判定
        lastUpdate = getCgiDate(versionInfo, "genre_photo_lastupdate");
        localLastUpdate = getLocalLastupdate("genre_photo");
        mPhotoGenreUpdated = lastUpdate > localLastUpdate;
        getFlag |= mPhotoGenreUpdated ? 0x40 : 0;
        // 都道府県クラスタ情報を最新化すべきかを判定
        lastUpdate = getCgiDate(versionInfo, "cluster_tod_lastupdate");
        localLastUpdate = getLocalLastupdate("cluster_tod");
        mClusterTodUpdated = lastUpdate > localLastUpdate;
        getFlag |= mClusterTodUpdated ? 0x20 : 0;
        // コレクションクラスタ情報を最新化すべきかを判定
        lastUpdate = getCgiDate(versionInfo, "cluster_area_lastupdate");
        localLastUpdate = getLocalLastupdate("cluster_area");
        mClusterAreaUpdated = lastUpdate > localLastUpdate;
        getFlag |= mClusterAreaUpdated ? 0x10 : 0;

        // The request goes out only when at least one bit is set; the tables are rebuilt later, in
        // its callback.
        if (0 != getFlag) {
            updateFirstContactInfo(context, getFlag);
        }

        // バッジアイコンを最新化すべきかを判定
        lastUpdate = getCgiDate(versionInfo, "badge_icon_lastupdate");
        // Badge icons compare against the row deleteAllIconImage writes under this same name; when
        // the server is newer, stored icon bytes are dropped at once and the new time stored.
        localLastUpdate = getLocalLastupdate("badge_icon_lastupdate");
        boolean isIconUpdated = lastUpdate > localLastUpdate;
        if (isIconUpdated) {
            deleteAllIconImage(lastUpdate);
        }
    }

    /**
     * Asks the server for the user's own data times. A newer favourite-photo or badge time starts
     * that refresh at once from the callback, while a newer tour time only sets mMyTourUpdated so
     * the next getMyTours call fetches. A status other than "0000" is logged and changes no flag.
     */
    public void getMyDataUpdateInfo(final Context context) {

        KankoCgi cgi = new KankoCgi(context, new KankoCgi.KankoCgiListener() {

            @Override
            public void onLoadedCgiCallback(JSONObject json, JSONObject header) {

                try {
                    String status = CommHeaderJsonConverter.toCommHeader(header).getStatus();
                    if (!status.equals("0000")) {
                        Log.v("KankoDB", "Error Status: " + status);
                        new Throwable().printStackTrace();
                    } else {
                        long lastUpdate;
                        long localLastUpdate;

                        // 自分のデータの更新情報を確認
                        lastUpdate = getCgiDate(json, "my_photo_lastupdate");
                        localLastUpdate = getLocalLastupdate("my_photo");
                        mFavoritePhotoUpdated = lastUpdate > localLastUpdate;
                        if (mFavoritePhotoUpdated) {
                            updateFavoritePhotos(context);
                        }
                        lastUpdate = getCgiDate(json, "my_badge_lastupdate");
                        localLastUpdate = getLocalLastupdate("my_badge");
                        mMyBadgeUpdated = lastUpdate > localLastUpdate;
                        if (mMyBadgeUpdated) {
                            updateMyIcons(context);
                        }
                        lastUpdate = getCgiDate(json, "my_tour_lastupdate");
                        localLastUpdate = getLocalLastupdate("my_tour");
                        mMyTourUpdated = lastUpdate > localLastUpdate;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        cgi.getUpdateInfo();
    }

    /**
     * Counts favorite_poi rows for the spot id; several favourite photos of one spot still just
     * give true.
     */
    private boolean isFavPoi(Context context, String id) {

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor match = db.query(FAVORITE_POI_VIEW, null, POI_ID + " = ?", new String[] {
            id
        }, null, null, null);
        boolean isFavorite = match.getCount() > 0;
        match.close();
        return isFavorite;
    }

    /**
     * Answers synchronously unless a favourite-photo refresh holds the lock; then a background
     * task waits for the lock and onPostExecute runs the query on the main thread. isLocked is a
     * snapshot, so a refresh that starts just after the check isn't waited for.
     */
    public void isFavoritePoi(final Context context, final FavoritePoiListener listener, final String id) {

        if (mFavoritePhotoLock.isLocked()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // lock() blocks this background thread until the refresh lets go, and the
                    // immediate unlock means the task only waits and doesn't hold the lock while
                    // the query runs.
                    mFavoritePhotoLock.lock();
                    mFavoritePhotoLock.unlock();

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    listener.onSuccess(isFavPoi(context, id), false);
                }
            }.execute();
        } else {
            listener.onSuccess(isFavPoi(context, id), false);
        }
    }

    /**
     * When stale, fetches favourite photos, rebuilds the tables and then reads them; otherwise
     * reads the my_photo view straight away. Unlike isFavoritePoi, it doesn't look at
     * mFavoritePhotoLock.
     */
    public void getFavoritePhotos(final Context context, final FavoritePhotoLoadListener listener) {

        if (mFavoritePhotoUpdated) {
            final long updateTime = System.currentTimeMillis();
            // Stamping the shared time means a later updateFavoritePhotos call makes this rebuild
            // roll back partway, and this call does the same to an earlier one, since
            // recreateFavoritePhotoTable checks the stamp after each item.
            mFavoritePhotoUpdateTime = updateTime;
            mCgiGetFavoritePhotos = new KankoCgi(context, new KankoCgi.KankoCgiListener() {

                @Override
                public void onLoadedCgiCallback(JSONObject json, JSONObject header) {

                    try {
                        if (!CommHeaderJsonConverter.toCommHeader(header).getStatus().equals("0000")) {
                            listener.onFailed(true);
                            return;
                        }

                        // If the rebuild returns early because a newer refresh changed the stamp,
                        // its transaction rolls back and the listener below still receives
                        // whatever the tables hold.
                        recreateFavoritePhotoTable(json, updateTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailed(true);
                        return;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        listener.onFailed(true);
                        return;
                    } finally {
                        // Cleared in finally so the field is null on every exit, before any
                        // listener call.
                        mCgiGetFavoritePhotos = null;
                    }

                    notifyFavoritePhotoListener(context, listener);
                }
            });
            mCgiGetFavoritePhotos.syncData(8);
        } else {
            notifyFavoritePhotoListener(context, listener);
        }
    }

    /**
     * Cancels the pending fetch, if any, and forgets it so that a second call does nothing.
     */
    public void cancelGetFavoritePhotos() {

        if (null != mCgiGetFavoritePhotos) {
            mCgiGetFavoritePhotos.cancel();
            mCgiGetFavoritePhotos = null;
        }
    }

    /**
     * Reads every row of the my_photo view with no ORDER BY, so list order is whatever SQLite
     * returns; an empty table gives an empty list.
     */
    private void notifyFavoritePhotoListener(Context context, FavoritePhotoLoadListener listener) {

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor match = db.query(MY_PHOTO, null, null, null, null, null, null);
        List<FavoritePhoto> photoAndSubjects = createFavoritePhotos(match);
        match.close();

        listener.onSuccess(photoAndSubjects, false);
    }

    /**
     * Tour counterpart of getFavoritePhotos; there is no time stamp, so recreateMyTourTable either
     * runs to the end or stops on a JSON or parse error.
     */
    public void getMyTours(final Context context, final MyTourLoadListener listener) {

        if (mMyTourUpdated) {
            mCgiGetMyTours = new KankoCgi(context, new KankoCgi.KankoCgiListener() {

                @Override
                public void onLoadedCgiCallback(JSONObject json, JSONObject header) {

                    try {
                        if (!CommHeaderJsonConverter.toCommHeader(header).getStatus().equals("0000")) {
                            listener.onFailed(true);
                            return;
                        }

                        recreateMyTourTable(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailed(true);
                        return;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        listener.onFailed(true);
                        return;
                    } finally {
                        mCgiGetMyTours = null;
                    }

                    notifyMyTour(context, listener);
                }
            });
            mCgiGetMyTours.syncData(1);
        } else {
            notifyMyTour(context, listener);
        }
    }

    public void cancelGetMyTours() {

        if (null != mCgiGetMyTours) {
            mCgiGetMyTours.cancel();
            mCgiGetMyTours = null;
        }
    }

    /**
     * Turns my_tour rows into TourListItem objects; regist_date is milliseconds since the epoch as
     * produced by getCgiDate. On an empty cursor count is 0 and the loop doesn't run.
     */
    private void notifyMyTour(Context context, MyTourLoadListener listener) {

        List<TourListItem> items = new ArrayList<TourListItem>();

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor myTours = db.query(MY_TOUR, null, null, null, null, null, null);
        int count = myTours.getCount();
        myTours.moveToFirst();
        for (int i = 0; i < count; i++) {
            TourListItem item = new TourListItem();
            // TOUR_TBL_ constants index the my_tour view here; they land on the right columns
            // because the view keeps did, tour_name and total_time at 1 to 3 and puts regist_date
            // at 6, the same numbers as in the tour table.
            item.setDid(myTours.getString(TOUR_TBL_DID_INDEX));
            item.setTourName(myTours.getString(TOUR_TBL_TOUR_NAME_INDEX));
            item.setTotalTime(myTours.getInt(TOUR_TBL_TOTAL_TIME_INDEX));
            item.setSpotCount(myTours.getInt(MY_TOUR_VIEW_SPOT_COUNT_INDEX));
            item.setNavitype(myTours.getString(MY_TOUR_VIEW_NAVITYPE_INDEX));
            item.setRegistDate(new Date(myTours.getLong(TOUR_TBL_REGIST_DATE_INDEX)));
            items.add(item);
            
            myTours.moveToNext();
        }
        myTours.close();

        listener.onSuccess(items, false);
    }

    /**
     * When map genres are stale, fetches them and rebuilds map_genre before answering from the
     * table; on a status other than "0000" or on bad JSON the server's json and header go straight
     * to the caller and the flag stays set. 128 is the same value as the 0x80 bit setFirstContact
     * uses for map genres.
     */
    public void getMapGenre(final Context context, final KankoCgi.KankoCgiListener listener) {

        if (mMapGrenreUpdated) {
            KankoCgi cgi = new KankoCgi(context, new KankoCgi.KankoCgiListener() {

                @Override
                public void onLoadedCgiCallback(JSONObject json, JSONObject header) {

                    try {
                        if (!CommHeaderJsonConverter.toCommHeader(header).getStatus().equals("0000")) {
                            listener.onLoadedCgiCallback(json, header);
                            return;
                        }

                        recreateGenreTable("0", json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onLoadedCgiCallback(json, header);
                        return;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        listener.onLoadedCgiCallback(json, header);
                        return;
                    }

                    notiryGrenre(context, listener, header, MAP_GENRE_TABLE);
                }
            });
            cgi.syncData(128);
        } else {
            notiryGrenre(context, listener, null, MAP_GENRE_TABLE);
        }
    }

    /**
     * Photo-genre counterpart of getMapGenre, rebuilding photo_genre with service code "1"; 64
     * equals the 0x40 bit setFirstContact uses for photo genres.
     */
    public void getPhotoGenre(final Context context, final KankoCgi.KankoCgiListener listener) {

        if (mPhotoGenreUpdated) {
            KankoCgi cgi = new KankoCgi(context, new KankoCgi.KankoCgiListener() {

                @Override
                public void onLoadedCgiCallback(JSONObject json, JSONObject header) {

                    try {
                        if (!CommHeaderJsonConverter.toCommHeader(header).getStatus().equals("0000")) {
                            listener.onLoadedCgiCallback(json, header);
                            return;
                        }

                        recreateGenreTable("1", json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onLoadedCgiCallback(json, header);
                        return;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        listener.onLoadedCgiCallback(json, header);
                        return;
                    }

                    notiryGrenre(context, listener, header, PHOTO_GENRE_TABLE);
                }
            });
            cgi.syncData(64);
        } else {
            notiryGrenre(context, listener, null, PHOTO_GENRE_TABLE);
        }
    }

    /**
     * Builds genre JSON from the named table; an empty table or a JSONException leaves json null,
     * which notifyKankoCgiListener reports with the not-found header.
     */
    private void notiryGrenre(Context context, KankoCgi.KankoCgiListener listener, JSONObject header, String tableName) {

        JSONObject json = null;
        try {
            json = createGenreJSONObject(context, tableName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyKankoCgiListener(listener, json, header);
    }

    /**
     * Answers from prefecture_cluster only; this path makes no network request.
     */
    public void getClusterTod(final Context context, final KankoCgi.KankoCgiListener listener, final int mapScale) {

        notifyClusterTod(context, listener, null, mapScale);
    }

    private void notifyClusterTod(Context context, KankoCgi.KankoCgiListener listener, JSONObject header, int mapScale) {

        JSONObject json = null;
        try {
            json = createClusterTodJSONObject(context, mapScale);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyKankoCgiListener(listener, json, header);
    }

    /**
     * Selects clusters whose level range contains mapScale: with mapScale 8, a row with min_lvl 5
     * and max_lvl 10 matches and one with 9 and 12 doesn't. The result is {cluster_tod:
     * {data_list: [...]}} with pref_code and pref_name as keys in place of the column names, or
     * null when nothing matches.
     */
    private JSONObject createClusterTodJSONObject(Context context, int mapScale) throws JSONException {

        JSONObject json = new JSONObject();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // The scale is bound as a string, but against INTEGER columns SQLite applies numeric
        // affinity, so the comparison is numeric.
        Cursor cursor = db.query(PREFECTURE_CLUSTER_TABLE, null,
                MIN_LEVEL + " <= ? AND ? <= " + MAX_LEVEL,
                new String[] {
                        Integer.toString(mapScale), Integer.toString(mapScale)
                },
                null, null, null);
        try {
            // Returning null from inside try still runs finally, which closes the cursor.
            if (0 == cursor.getCount()) {
                return null;
            }

            JSONObject clusterTod = new JSONObject();
            json.put(CLUSTER_TOD, clusterTod);
            JSONArray dataList = new JSONArray();
            clusterTod.put(DATA_LIST, dataList);
            cursor.moveToFirst();

            int len = cursor.getCount();
            for (int i = 0; i < len; i++) {
                JSONObject datum = new JSONObject();
                datum.put("pref_code",
                        cursor.getString(PREF_CL_TBL_PREFECTURE_CODE_INDEX));
                datum.put("pref_name",
                        cursor.getString(PREF_CL_TBL_PREFECTURE_NAME_INDEX));
                datum.put(LAT,
                        cursor.getInt(PREF_CL_TBL_LTTD_INDEX));
                datum.put(LON,
                        cursor.getInt(PREF_CL_TBL_LGTD_INDEX));
                datum.put(MIN_LEVEL,
                        cursor.getInt(PREF_CL_TBL_MIN_LEVEL_INDEX));
                datum.put(MAX_LEVEL,
                        cursor.getInt(PREF_CL_TBL_MAX_LEVEL_INDEX));
                datum.put(JUMP_LEVEL,
                        cursor.getInt(PREF_CL_TBL_JUMP_LEVEL_INDEX));
                datum.put(JUMP_LAT,
                        cursor.getInt(PREF_CL_TBL_JUMP_LTTD_INDEX));
                datum.put(JUMP_LON,
                        cursor.getInt(PREF_CL_TBL_JUMP_LGTD_INDEX));
                dataList.put(datum);

                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return json;
    }

    /**
     * Answers from collection_cluster only, for the given map scale and viewport.
     */
    public void getClusterArea(final Context context, final KankoCgi.KankoCgiListener listener,
            final int mapScale, final int latMin, final int lonMin, final int latMax,
            final int lonMax) {

        notifyClusterArea(context, listener, null, mapScale, latMin, lonMin, latMax, lonMax);
    }

    private void notifyClusterArea(Context context, KankoCgi.KankoCgiListener listener, JSONObject header,
            int mapScale, int latMin, int lonMin, int latMax, int lonMax) {

        JSONObject json = null;
        try {
            json = createClusterAreaJSONObject(context, mapScale, latMin, lonMin, latMax, lonMax);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyKankoCgiListener(listener, json, header);
    }

    private JSONObject createClusterAreaJSONObject(Context context, int mapScale, int latMin,
            int lonMin, int latMax, int lonMax) throws JSONException {

        // Widens the viewport to a square around its centre that reaches the larger span out on
        // each side. Example: lat 100..200 and lon 300..350 give centre 150 and 325 and width 100,
        // so lat 50..250 and lon 225..425 are searched.
        int latCenter = (latMin + latMax) / 2;
        int lonCenter = (lonMin + lonMax) / 2;
        int lonWidth = lonMax - lonMin;
        int latWidth = latMax - latMin;
        int width = lonWidth > latWidth ? lonWidth : latWidth;
        int latMinBound = latCenter - width;
        int lonMinBound = lonCenter - width;
        int latMaxBound = latCenter + width;
        int lonMaxBound = lonCenter + width;

        JSONObject json = new JSONObject();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Keeps rows whose level range contains mapScale and whose point lies inside the widened
        // square; every bound is inclusive.
        Cursor cursor = db.query(COLLECTION_CLUSTER_TABLE, null,
                MIN_LEVEL + " <= ? AND ? <= " + MAX_LEVEL + " AND ? <= " + LAT + " AND " + LAT +
                        " <= ? AND ? <= " + LON + " AND " + LON + " <= ?",
                new String[] {
                        String.valueOf(mapScale), String.valueOf(mapScale), String
                                .valueOf(latMinBound), String.valueOf(latMaxBound), String
                                .valueOf(lonMinBound), String.valueOf(lonMaxBound)
                },
                null, null, null);
        try {
            if (0 == cursor.getCount()) {
                return null;
            }

            JSONObject clusterArea = new JSONObject();
            json.put(CLUSTER_AREA, clusterArea);
            JSONArray dataList = new JSONArray();
            clusterArea.put(DATA_LIST, dataList);
            cursor.moveToFirst();

            int len = cursor.getCount();
            for (int i = 0; i < len; i++) {
                JSONObject datum = new JSONObject();
                datum.put(COLLECTION_ID,
                        cursor.getString(COLLECTION_CL_TBL_COLLECTION_ID_INDEX));
                datum.put(COLLECTION_NAME,
                        cursor.getString(COLLECTION_CL_TBL_COLLECTION_NAME_INDEX));
                datum.put(LAT,
                        cursor.getInt(COLLECTION_CL_TBL_LAT_INDEX));
                datum.put(LON,
                        cursor.getInt(COLLECTION_CL_TBL_LON_INDEX));
                datum.put(MIN_LEVEL,
                        cursor.getInt(COLLECTION_CL_TBL_MIN_LEVEL_INDEX));
                datum.put(MAX_LEVEL,
                        cursor.getInt(COLLECTION_CL_TBL_MAX_LEVEL_INDEX));
                datum.put(JUMP_LEVEL,
                        cursor.getInt(COLLECTION_CL_TBL_JUMP_LEVEL_INDEX));
                datum.put(JUMP_LAT,
                        cursor.getInt(COLLECTION_CL_TBL_JUMP_LTTD_INDEX));
                datum.put(JUMP_LON,
                        cursor.getInt(COLLECTION_CL_TBL_JUMP_LGTD_INDEX));
                dataList.put(datum);

                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return json;
    }

    /**
     * Waits for a running favourite-photo refresh in the same way as isFavoritePoi, then runs
     * getFavPois.
     */
    public void getFavoritePois(final Context context, final PhotoAndSubjectsLoadListener listener,
            final int latMin, final int lonMin, final int latMax, final int lonMax) {

        if (mFavoritePhotoLock.isLocked()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    mFavoritePhotoLock.lock();
                    mFavoritePhotoLock.unlock();

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    getFavPois(context, listener, latMin, lonMin, latMax, lonMax);
                }
            }.execute();
        } else {
            getFavPois(context, listener, latMin, lonMin, latMax, lonMax);
        }
    }

    /**
     * Finds favourite photos of info_type '0' spots inside the viewport, widened the same way as
     * in createClusterAreaJSONObject, and keeps one photo per spot. Spots stored with the
     * Integer.MIN_VALUE coordinate fall inside only a box that reaches that value.
     */
    private void getFavPois(final Context context, final PhotoAndSubjectsLoadListener listener,
            int latMin, int lonMin, int latMax, int lonMax) {

        int latCenter = (latMin + latMax) / 2;
        int lonCenter = (lonMin + lonMax) / 2;
        int lonWidth = lonMax - lonMin;
        int latWidth = latMax - latMin;
        int width = lonWidth > latWidth ? lonWidth : latWidth;
        int latMinBound = latCenter - width;
        int lonMinBound = lonCenter - width;
        int latMaxBound = latCenter + width;
        int lonMaxBound = lonCenter + width;

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Ordering by poi_id makes each spot's photos adjacent and represent_flg DESC puts its
        // representative photo first, with photo_id breaking ties; the loop below relies on both.
        Cursor match = db.query(MY_PHOTO, null,
                "? <= lttd AND lttd <= ? AND ? <= lgtd AND lgtd <= ? AND " + INFO_TYPE + " = '0'",
                new String[] {
                        String.valueOf(latMinBound), String.valueOf(latMaxBound), String
                                .valueOf(lonMinBound), String.valueOf(lonMaxBound)
                },
                null, null, "poi_id, represent_flg DESC, photo_id");

        List<FavoritePhoto> photoAndSubjects = createFavoritePhotos(match);
        match.close();

        if (0 == photoAndSubjects.size()) {
            listener.onSuccess(photoAndSubjects, false);
        } else {
            // 同じスポットの写真は先頭の1件だけ残す
            List<FavoritePhoto> tmp = new ArrayList<FavoritePhoto>();
            int len = photoAndSubjects.size();
            // Keeps an entry only when its spot id differs from the last kept one: for spots A, A,
            // B the result holds the first A and B.
            FavoritePhoto last = photoAndSubjects.get(0);
            tmp.add(last);
            for (int i = 1; i < len; i++) {
                FavoritePhoto photoAndSubject = photoAndSubjects.get(i);
                if (!photoAndSubject.getInformation().getId()
                        .equals(last.getInformation().getId())) {
                    tmp.add(photoAndSubject);
                    last = photoAndSubject;
                }
            }
            photoAndSubjects = tmp;
            listener.onSuccess(photoAndSubjects, false);
        }
    }

    /**
     * Builds one FavoritePhoto per my_photo row from the cursor's first row on; the caller closes
     * the cursor. Rows with info_type "0" get a Resort with address, phone, pin type and
     * coordinate, any other value a Gourmet with id, names and content division only.
     */
    private List<FavoritePhoto> createFavoritePhotos(Cursor cursor) {

        List<FavoritePhoto> photoAndSubjects = new ArrayList<FavoritePhoto>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ModernPhoto photo = new ModernPhoto();
            photo.setId(cursor.getString(MY_PHOTO_VIEW_PHOTO_ID_INDEX));
            photo.setName(cursor.getString(MY_PHOTO_VIEW_PHOTO_NAME_INDEX));
            photo.setNameKana(cursor.getString(MY_PHOTO_VIEW_PHOTO_NAME_KANA_INDEX));
            photo.setAreaCode(cursor.getString(MY_PHOTO_VIEW_AREA_CD_INDEX));
            photo.setAreaName(cursor.getString(MY_PHOTO_VIEW_AREA_NAME_INDEX));
            photo.setGenreCategory(cursor.getString(MY_PHOTO_VIEW_GENRE_CATEGORY_INDEX));
            photo.setGenreCode(cursor.getString(MY_PHOTO_VIEW_GENRE_CD_INDEX));
            photo.setInfoType(cursor.getString(MY_PHOTO_VIEW_INFO_TYPE_INDEX));
            photo.setRepresent(cursor.getInt(MY_PHOTO_VIEW_REPRESENT_FLG_INDEX) == 1);
            photo.setPhotoUrl(cursor.getString(MY_PHOTO_VIEW_PHOTO_URL_INDEX));

            Kanko kanko;
            if (photo.getInfoType().equals("0")) {
                Resort resort = new Resort();
                resort.setId(cursor.getString(MY_PHOTO_VIEW_POI_ID_INDEX));
                resort.setName(cursor.getString(MY_PHOTO_VIEW_POI_NAME_INDEX));
                resort.setNameKana(cursor.getString(MY_PHOTO_VIEW_POI_NAME_KANA_INDEX));
                resort.setAddressCode(cursor.getString(MY_PHOTO_VIEW_ADDRESS_CD_INDEX));
                resort.setAddress(cursor.getString(MY_PHOTO_VIEW_ADDRESS_INDEX));
                resort.setTelNo(cursor.getString(MY_PHOTO_VIEW_TEL_INDEX));
                resort.setContentDivision(cursor.getString(MY_PHOTO_VIEW_CONT_DIVISION_INDEX));
                resort.setPinType(cursor.getInt(MY_PHOTO_VIEW_PIN_TYPE_INDEX));
                // Integer.MIN_VALUE is what recreateFavoritePhotoTable stores for a missing
                // latitude, so such spots get no Coordinate.
                if (cursor.getInt(MY_PHOTO_VIEW_LAT_INDEX) != Integer.MIN_VALUE) {
                    Coordinate coordinate = new Coordinate();
                    coordinate.setLat(cursor.getInt(MY_PHOTO_VIEW_LAT_INDEX));
                    coordinate.setLon(cursor.getInt(MY_PHOTO_VIEW_LON_INDEX));
                    resort.setCoordinate(coordinate);
                }
                kanko = resort;
            } else {
                Gourmet gourmet = new Gourmet();
                gourmet.setId(cursor.getString(MY_PHOTO_VIEW_POI_ID_INDEX));
                gourmet.setName(cursor.getString(MY_PHOTO_VIEW_POI_NAME_INDEX));
                gourmet.setNameKana(cursor.getString(MY_PHOTO_VIEW_POI_NAME_KANA_INDEX));
                gourmet.setContentDivision(cursor.getString(MY_PHOTO_VIEW_CONT_DIVISION_INDEX));
                kanko = gourmet;
            }

            String id = cursor.getString(MY_PHOTO_VIEW_DID_INDEX);
            FavoritePhoto photoAndSubject = new FavoritePhoto(id, photo, kanko);
            photoAndSubjects.add(photoAndSubject);

            cursor.moveToNext();
        }
        return photoAndSubjects;
    }

    /**
     * Resolves a spot's icon through its URL. While updateMyIcons holds mMyIconLock, requests are
     * queued: the first creates the list and a single task that waits for the lock, later ones
     * just append, and the task replays them all on the main thread and then drops the list.
     */
    public void getIconByPoiId(Context context, final ImageDownloader.LoadListener listener,
            final String poiId) {

        if (mMyIconLock.isLocked()) {
            // A non-null list means a waiting task already exists, so only the first queued
            // request starts one.
            if (null == mIconLoadRequests) {
                mIconLoadRequests = new ArrayList<IconLoadRequest>();
                mIconLoadRequests.add(new IconLoadRequest(context, poiId, listener));

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        mMyIconLock.lock();
                        mMyIconLock.unlock();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        for (IconLoadRequest request : mIconLoadRequests) {
                            getIconByUrl(request.getContext(), request.getListener(),
                                    getIconImageUrl(request.getContext(), request.getPoiId()));
                        }
                        mIconLoadRequests = null;
                    }
                }.execute();
            } else {
                mIconLoadRequests.add(new IconLoadRequest(context, poiId, listener));
            }
        } else {
            getIconByUrl(context, listener, getIconImageUrl(context, poiId));
        }
    }

    /**
     * A null URL, meaning the spot has no my_icon row, is reported as success with a null bitmap;
     * otherwise the memory cache is tried before the database and the network.
     */
    public void getIconByUrl(Context context, final ImageDownloader.LoadListener listener,
            final String url) {

        if (null == url) {
            listener.onSuccess(null, false);
        } else {
            final ImageCache imageCache = KankoApp.getImageCache();
            Bitmap bitmap = imageCache.get(url);
            if (null != bitmap) { // キャッシュがある場合
                listener.onSuccess(bitmap, false);
            } else {
                getIconImage(context, imageCache, url, listener);
            }
        }
    }

    /**
     * Returns the icon URL of the first my_icon row for the spot, or null when there is none.
     */
    private String getIconImageUrl(Context context, String poiId) {

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(MY_ICON_TABLE);
        Cursor c = builder.query(db, new String[] {
            ICON_URL
        }, POI_ID + " = ?", new String[] {
            poiId
        }, null, null, null);
        try {
            if (0 == c.getCount()) {
                return null;
            }
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Reads the icon bytes stored for the URL. When none are stored, it queues a download whose
     * success stores the bytes, decodes them, caches the bitmap and calls back, while failure is
     * reported as ImageDownloader.Error.OTHER; the listener is called before this method returns
     * only on a database hit.
     */
    private void getIconImage(Context context, final ImageCache imageCache, final String url,
            final ImageDownloader.LoadListener listener) {

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(ICON_TABLE);
        Cursor c = builder.query(db, new String[] {
            IMAGE
        }, ICON_URL + " = ?", new String[] {
            url
        }, null, null, null);

        // The cursor stays open until after the branch; the download callback runs later and takes
        // its own writable handle.
        if (0 == c.getCount()) { // DBにアイコンイメージがない場合はデータ取得し保存する
            RawDataDownloader downloader = new RawDataDownloader(url,
                    new RawDataDownloader.RawDataLoadListener() {

                        @Override
                        public void onSuccess(byte[] data, boolean cancelled) {

                            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put(ICON_URL, url);
                            values.put(IMAGE, data);
                            db.insert(ICON_TABLE, null, values);

                            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                            imageCache.put(url, image);
                            listener.onSuccess(image, false);
                        }

                        @Override
                        public void onFailed(boolean cancelled) {

                            listener.onFailed(cancelled, ImageDownloader.Error.OTHER);
                        }
                    });
            KankoApp.getDownloader().add(downloader);
        } else { // DBにアイコンイメージが保存済みの場合
            c.moveToFirst();
            byte[] imageData = c.getBlob(0);
            Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            imageCache.put(url, image);
            listener.onSuccess(image, false);
        }
        c.close();
    }

    /**
     * Empties the stored icon bytes and records the server's badge icon time in one transaction,
     * so both change together; each icon is then downloaded again on its next request.
     */
    private void deleteAllIconImage(long lastUpdate) {

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        db.beginTransaction();
        try {
            db.delete(ICON_TABLE, null, null);
            ContentValues updateValues = new ContentValues();
            updateValues.put(INFO_NAME, "badge_icon_lastupdate");
            updateValues.put(LAST_UPDATE, lastUpdate);
            updateOrInsert(db, LAST_UPDATE_TABLE, updateValues, INFO_NAME + " = ?", new String[] {
                "badge_icon_lastupdate"
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sends one request for the datasets flagged in getFlag and rebuilds those whose bits are set,
     * in the order map genre, photo genre, prefecture clusters, collection clusters. Each rebuild
     * commits on its own, so those finished before a JSONException or ParseException are kept; the
     * error then shows dialog 4000 on the activity registered when this method was called.
     */
    private void updateFirstContactInfo(Context context, final int getFlag) {

        final Activity activity = mActivity;
        KankoCgi cgi = new KankoCgi(context, new KankoCgi.KankoCgiListener() {

            @Override
            public void onLoadedCgiCallback(JSONObject json, JSONObject header) {

                try {
                    if (0 != (getFlag & 0x80)) {
                        recreateGenreTable("0", json);
                    }
                    if (0 != (getFlag & 0x40)) {
                        recreateGenreTable("1", json);
                    }
                    if (0 != (getFlag & 0x20)) {
                        recreateClusterTodTable(json);
                    }
                    if (0 != (getFlag & 0x10)) {
                        recreateClusterAreaTable(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.showDialog(4000);
                } catch (ParseException e) {
                    e.printStackTrace();
                    activity.showDialog(4000);
                }
            }
        });
        cgi.syncData(getFlag);
    }

    /**
     * Replaces one genre table from json's genre_layer section (service code "0") or genre_photo
     * section (any other code). Deleting, storing lastupdate and inserting share one transaction,
     * so a missing key rolls all three back and the old rows, old time and stale flag remain.
     */
    private void recreateGenreTable(String serviceCode, JSONObject json) throws JSONException, ParseException {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            boolean isMap = serviceCode.equals("0");
            String tableName = isMap ? MAP_GENRE_TABLE : PHOTO_GENRE_TABLE;
            String infoName = isMap ? "genre_layer"
                    : "genre_photo";
            db.delete(tableName, null, null);
            JSONObject genre = json.getJSONObject(infoName);
            setLastUpdate(db, genre, infoName);
            JSONArray genre_data = genre.getJSONArray(DATA_LIST);
            int len = genre_data.length();
            for (int i = 0; i < len; i++) {
                ContentValues values = new ContentValues();
                JSONObject datum = genre_data.getJSONObject(i);
                values.put(GENRE_CD, datum.getString("genre_cd"));
                values.put(GENRE_CATEGORY, datum.getString("genre_category"));
                values.put(DEFAULT_ON, datum.getInt("dc"));
                db.insert(tableName, null, values);
            }
            db.setTransactionSuccessful();
            // For map genres, also removes the MAP_POI_GENRE_NEED_REFRESH preference; the flags
            // are cleared before endTransaction performs the commit.
            if (isMap) {
                mMapGrenreUpdated = false;
                KankoPreferences preference = new KankoPreferences(mContext);
                preference.startEdit();
                preference.remove(KankoPreferences.PreferenceKey.MAP_POI_GENRE_NEED_REFRESH);
                preference.commitEdit();
            } else {
                mPhotoGenreUpdated = false;
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces prefecture_cluster from the cluster_tod section in one transaction; every key of
     * every item is read with getString or getInt, so any missing one rolls back the whole
     * rebuild.
     */
    private void recreateClusterTodTable(JSONObject json) throws JSONException, ParseException {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(PREFECTURE_CLUSTER_TABLE, null, null);
            JSONObject clusterTod = json.getJSONObject(CLUSTER_TOD);
            setLastUpdate(db, clusterTod, CLUSTER_TOD);
            JSONArray data_list = clusterTod.getJSONArray(DATA_LIST);
            int len = data_list.length();
            for (int i = 0; i < len; i++) {
                ContentValues values = new ContentValues();
                JSONObject datum = data_list.getJSONObject(i);
                values.put(PREFECTURE_CODE,
                        datum.getString("pref_code"));
                values.put(PREFECTURE_NAME,
                        datum.getString("pref_name"));
                values.put(LAT,
                        datum.getInt("lttd"));
                values.put(LON,
                        datum.getInt("lgtd"));
                values.put(MIN_LEVEL,
                        datum.getInt("min_lvl"));
                values.put(MAX_LEVEL,
                        datum.getInt("max_lvl"));
                values.put(JUMP_LEVEL,
                        datum.getInt("jump_lvl"));
                values.put(JUMP_LAT,
                        datum.getInt("jump_lttd"));
                values.put(JUMP_LON,
                        datum.getInt("jump_lgtd"));
                db.insert(PREFECTURE_CLUSTER_TABLE, null, values);
            }
            db.setTransactionSuccessful();
            mClusterTodUpdated = false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Collection-cluster counterpart of recreateClusterTodTable, reading the cluster_area section.
     */
    private void recreateClusterAreaTable(JSONObject json) throws JSONException, ParseException {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(COLLECTION_CLUSTER_TABLE, null, null);
            JSONObject clusterCol = json.getJSONObject(CLUSTER_AREA);
            setLastUpdate(db, clusterCol, CLUSTER_AREA);
            JSONArray data_list = clusterCol
                    .getJSONArray(DATA_LIST);
            int len = data_list.length();
            for (int i = 0; i < len; i++) {
                ContentValues values = new ContentValues();
                JSONObject datum = data_list.getJSONObject(i);
                values.put(COLLECTION_ID,
                        datum.getString("collection_id"));
                values.put(COLLECTION_NAME,
                        datum.getString("collection_name"));
                values.put(LAT,
                        datum.getInt("lttd"));
                values.put(LON,
                        datum.getInt("lgtd"));
                values.put(MIN_LEVEL,
                        datum.getInt("min_lvl"));
                values.put(MAX_LEVEL,
                        datum.getInt("max_lvl"));
                values.put(JUMP_LEVEL,
                        datum.getInt("jump_lvl"));
                values.put(JUMP_LAT,
                        datum.getInt("jump_lttd"));
                values.put(JUMP_LON,
                        datum.getInt("jump_lgtd"));
                db.insert(COLLECTION_CLUSTER_TABLE, null, values);
            }
            db.setTransactionSuccessful();
            mClusterAreaUpdated = false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces my_icon from the my_badge section in one transaction, using a precompiled insert
     * for the loop; cnt 0 commits an empty table. Each item's p value holds the poi id and a file
     * name separated by a comma, and the stored URL is icon_path plus the file name, so icon_path
     * "icons/" with p "P1,a.png" stores (P1, icons/a.png).
     */
    private void recreateMyIconTable(JSONObject json, long updateTime) throws JSONException, ParseException {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db
                .compileStatement("INSERT INTO my_icon (poi_id, icon_url)  values (?, ?);");
        try {
            db.delete(MY_ICON_TABLE, null, null);
            JSONObject badge = json.getJSONObject(MY_BADGE);
            setLastUpdate(db, badge, MY_BADGE);
            int cnt = badge.getInt(CNT);
            if (0 == cnt) {
                db.setTransactionSuccessful();
                mMyBadgeUpdated = false;
                return;
            }

            JSONArray data_list = badge.getJSONArray(DATA_LIST);
            String iconPath = badge.getString(ICON_PATH);
            int len = data_list.length();
            for (int i = 0; i < len; i++) {
                JSONObject datum = data_list.getJSONObject(i);
                // "poi_id,アイコンファイル名" の形式
                String p = datum.getString("p");
                // Only the first two comma-separated parts are used: "P1,a.png,x" stores P1 and
                // a.png.
                String[] pair = p.split(",");
                statement.bindString(1, pair[0]);
                statement.bindString(2, iconPath + pair[1]);
                statement.executeInsert();

                // A newer updateMyIcons call has changed the stamp, so returning without marking
                // success makes finally roll back this whole rebuild and leaves the table to the
                // newer one.
                if (updateTime != mMyIconUpdateTime) {
                    return;
                }
            }
            db.setTransactionSuccessful();
            mMyBadgeUpdated = false;
        } finally {
            statement.close();
            db.endTransaction();
        }
    }

    /**
     * Rebuilds favorite_photo from the my_photo section and upserts the matching photo and kanko
     * rows, all in one transaction; photo and kanko are only updated or extended, never cleared.
     * cnt 0 commits an emptied favourite table.
     */
    private void recreateFavoritePhotoTable(JSONObject json, long updateTime) throws JSONException, ParseException {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(FAVORITE_PHOTO_TABLE, null, null);
            JSONObject myPhoto = json.getJSONObject(MY_PHOTO);
            setLastUpdate(db, myPhoto, MY_PHOTO);
            int cnt = myPhoto.getInt(CNT);
            if (0 == cnt) {
                db.setTransactionSuccessful();
                mFavoritePhotoUpdated = false;
                return;
            }
            JSONArray dataList = myPhoto.getJSONArray(DATA_LIST);
            int len = dataList.length();
            for (int i = 0; i < len; i++) {
                JSONObject data = dataList.getJSONObject(i);
                String photoId = data.getString("photo_id");
                String poiId = data.getString("poi_id");
                ContentValues favoritePhotoValues = new ContentValues();
                favoritePhotoValues.put(DID, data.getString("did"));
                // optString turns a missing optional key into an empty string, while keys read
                // with getString or getInt are required and a missing one rolls everything back.
                favoritePhotoValues.put(VAL01,
                        data.optString("val01"));
                favoritePhotoValues.put(REGIST_DATE,
                        getCgiDate(data, "regist_date"));
                favoritePhotoValues.put(UPDATE_DATE,
                        getCgiDate(data, "update_date"));
                favoritePhotoValues.put(PHOTO_ID, photoId);
                db.insert(FAVORITE_PHOTO_TABLE, null, favoritePhotoValues);

                ContentValues photoValues = new ContentValues();
                photoValues.put(PHOTO_ID, photoId);
                photoValues
                        .put(PHOTO_NAME, data.getString("photo_name"));
                photoValues.put(PHOTO_NAME_KANA,
                        data.optString("photo_name_kana"));
                photoValues.put(AREA_CD, data.optString("area_cd"));
                photoValues
                        .put(AREA_NAME, data.optString("area_name"));
                photoValues.put(GENRE_CATEGORY,
                        data.getString("genre_category"));
                photoValues.put(GENRE_CD, data.getString("genre_cd"));
                photoValues.put(INFO_TYPE, data.getString("info_type"));
                photoValues.put(PHOTO_URL, data.getString("photo_url"));
                photoValues.put(POI_ID, poiId);
                updateOrInsert(db, PHOTO_TABLE, photoValues, PHOTO_ID + " = ?", new String[] {
                    photoId
                });

                ContentValues kankoValues = new ContentValues();
                kankoValues.put(POI_ID, poiId);
                kankoValues
                        .put(POI_NAME, data.getString("poi_name"));
                kankoValues.put(POI_NAME_KANA,
                        data.optString("poi_name_kana"));
                kankoValues.put(ADDRESS_CD,
                        data.optString("address_cd"));
                kankoValues.put(ADDRESS, data.optString("address"));
                kankoValues.put(TEL, data.optString("tel"));
                kankoValues.put(CONT_DIVISION,
                        data.optString("cont_division"));
                kankoValues.put(PIN_TYPE, data.getInt("pin_type"));
                // has() avoids a JSONException for spots without coordinates, and
                // Integer.MIN_VALUE marks them so createFavoritePhotos skips the Coordinate.
                kankoValues.put(LAT, data.has("lttd") ? data.getInt("lttd") : Integer.MIN_VALUE);
                kankoValues.put(LON, data.has("lgtd") ? data.getInt("lgtd") : Integer.MIN_VALUE);
                // The kanko row is upserted once per item, so when a spot appears in several items
                // the last one decides its representative_photo_id: its photo id on represent_flg
                // 1, the empty string otherwise.
                if (data.getInt("represent_flg") == 1) {
                    kankoValues.put(REPRESENTATIVE_PHOTO_ID, photoId);
                } else {
                    kankoValues.put(REPRESENTATIVE_PHOTO_ID, "");
                }
                updateOrInsert(db, KANKO_TABLE, kankoValues, POI_ID + " = ?", new String[] {
                    poiId
                });

                // Checked after each item so a newer refresh stops this one; returning skips
                // setTransactionSuccessful and the finally block rolls back.
                if (updateTime != mFavoritePhotoUpdateTime) {
                    return;
                }
            }
            db.setTransactionSuccessful();
            mFavoritePhotoUpdated = false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces tour and tour_detail from the my_tour section in one transaction and upserts the
     * photo of each stop that carries a photo id; cnt 0 commits both tables empty.
     */
    private void recreateMyTourTable(JSONObject json) throws JSONException, ParseException {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TOUR_TABLE, null, null);
            db.delete(TOUR_DETAIL_TABLE, null, null);
            JSONObject myTour = json.getJSONObject(MY_TOUR);
            setLastUpdate(db, myTour, MY_TOUR);
            int cnt = myTour.getInt(CNT);
            if (0 == cnt) {
                db.setTransactionSuccessful();
                mMyTourUpdated = false;
                return;
            }
            JSONArray dataList = myTour.getJSONArray(DATA_LIST);
            int len = dataList.length();
            for (int i = 0; i < len; i++) {
                JSONObject data = dataList.getJSONObject(i);
                String did = data.getString("did");
                ContentValues tourValues = new ContentValues();
                tourValues.put(DID, did);
                tourValues.put(TOUR_NAME, data.getString("tour_name"));
                tourValues.put(TOTAL_TIME, data.getInt("total_time"));
                tourValues.put(NAVITYPE, data.getString("navitype"));
                tourValues.put(VAL01, data.optString("val01"));
                tourValues.put(REGIST_DATE,
                        getCgiDate(data, "regist_date"));
                tourValues.put(UPDATE_DATE,
                        getCgiDate(data, "update_date"));
                db.insert(TOUR_TABLE, null, tourValues);

                // Stop numbering: the start is 0, waypoint k is k and the destination is one past
                // the last waypoint.
                int count = 0;
                ContentValues tourDetailValues;
                String photoId;

                // 出発地
                tourDetailValues = new ContentValues();
                // optString gives "" when the stop has no photo id, which skips the photo upsert
                // below.
                photoId = data.optString("st_photo_id");
                tourDetailValues.put(VISIT_NUMBER, count);
                tourDetailValues.put(VISIT_NAME, data.getString("st_nm"));
                tourDetailValues.put(LAT,
                        data.getInt("st_lttd"));
                tourDetailValues.put(LON,
                        data.getInt("st_lgtd"));
                tourDetailValues.put(POI_ID,
                        data.optString("st_poi_id"));
                tourDetailValues.put(CONT_DIVISION,
                        data.optString("st_cont_division"));
                tourDetailValues.put(PHOTO_ID, photoId);
                tourDetailValues.put(VISIT_LEVEL,
                        data.optInt("st_lv"));
                tourDetailValues.put(STAYTIME,
                        data.optInt("st_staytime"));
                tourDetailValues.put(PIN_TYPE,
                        data.optInt("st_pin_type"));
                tourDetailValues.put(DID, did);
                db.insert(TOUR_DETAIL_TABLE, null, tourDetailValues);

                if (!photoId.equals("")) {
                    ContentValues photoValues = new ContentValues();
                    photoValues.put(PHOTO_ID, photoId);
                    photoValues.put(PHOTO_URL,
                            data.optString("st_photo_url"));
                    photoValues.put(AREA_CD,
                            data.optString("st_area_cd"));
                    photoValues.put(AREA_NAME,
                            data.optString("st_area_name"));
                    photoValues.put(PHOTO_NAME,
                            data.optString("st_photo_name"));
                    photoValues.put(PHOTO_NAME_KANA,
                            data.optString("st_photo_name_kana"));
                    photoValues.put(GENRE_CATEGORY,
                            data.optString("st_genre_category"));
                    photoValues.put(GENRE_CD,
                            data.optString("st_genre_cd"));
                    photoValues.put(INFO_TYPE,
                            data.optString("st_info_type"));
                    updateOrInsert(db, PHOTO_TABLE, photoValues, PHOTO_ID + " = ?", new String[] {
                        photoId
                    });
                }

                // 経由地 (way_nm1, way_nm2, ... が続く限り)
                count++;
                // Waypoints are read while way_nm1, way_nm2 and so on exist, stopping at the first
                // gap: with way_nm1 and way_nm2 present, count ends at 3 and the destination gets
                // visit_number 3, and with way_nm2 absent a way_nm3 is never read.
                while (data.has("way_nm" + count)) {
                    tourDetailValues = new ContentValues();
                    photoId = data.optString("way_photo_id" + count);
                    tourDetailValues.put(VISIT_NUMBER, count);
                    tourDetailValues.put(VISIT_NAME,
                            data.optString("way_nm" + count));
                    tourDetailValues.put(LAT,
                            data.optInt("way_lttd" + count));
                    tourDetailValues.put(LON,
                            data.optInt("way_lgtd" + count));
                    tourDetailValues.put(POI_ID,
                            data.optString("way_poi_id" + count));
                    tourDetailValues.put(CONT_DIVISION,
                            data.optString("way_cont_division" + count));
                    tourDetailValues.put(PHOTO_ID, photoId);
                    tourDetailValues.put(VISIT_LEVEL,
                            data.optString("way_lv" + count));
                    tourDetailValues.put(STAYTIME,
                            data.optInt("way_staytime" + count));
                    tourDetailValues.put(PIN_TYPE,
                            data.optString("way_pin_type" + count));
                    tourDetailValues.put(FARE,
                            data.optString("way_fare" + count));
                    tourDetailValues.put(DISTANCE,
                            data.optInt("way_distance" + count));
                    tourDetailValues.put(TRAVEL_TIME,
                            data.optInt("way_time" + count));
                    tourDetailValues.put(NAVITYPE,
                            data.optString("way_navitype" + count));
                    tourDetailValues.put(DID, did);
                    db.insert(TOUR_DETAIL_TABLE, null, tourDetailValues);

                    if (!photoId.equals("")) {
                        ContentValues photoValues = new ContentValues();
                        photoValues.put(PHOTO_ID, photoId);
                        photoValues.put(PHOTO_URL,
                                data.optString("way_photo_url" + count));
                        photoValues.put(AREA_CD,
                                data.optString("way_area_cd" + count));
                        photoValues.put(AREA_NAME,
                                data.optString("way_area_name" + count));
                        photoValues.put(PHOTO_NAME,
                                data.optString("way_photo_name" + count));
                        photoValues.put(PHOTO_NAME_KANA, data.optString(
                                "way_photo_name_kana" + count));
                        photoValues.put(GENRE_CATEGORY,
                                data.optString("way_genre_category" + count));
                        photoValues.put(GENRE_CD,
                                data.optString("way_genre_cd" + count));
                        updateOrInsert(db, PHOTO_TABLE, photoValues, PHOTO_ID + " = ?", new String[] {
                            photoId
                        });
                    }
                    count++;
                }

                // 目的地
                tourDetailValues = new ContentValues();
                // Start and destination need their name, lttd and lgtd (getString/getInt); every
                // waypoint field is read with opt methods.
                photoId = data.optString("ed_photo_id");
                tourDetailValues.put(VISIT_NUMBER, count);
                tourDetailValues.put(VISIT_NAME, data.getString("ed_nm"));
                tourDetailValues.put(LAT,
                        data.getInt("ed_lttd"));
                tourDetailValues.put(LON,
                        data.getInt("ed_lgtd"));
                tourDetailValues.put(POI_ID,
                        data.optString("ed_poi_id"));
                tourDetailValues.put(CONT_DIVISION,
                        data.optString("ed_cont_division"));
                tourDetailValues.put(PHOTO_ID, photoId);
                tourDetailValues.put(VISIT_LEVEL,
                        data.optString("ed_lv"));
                tourDetailValues.put(STAYTIME,
                        data.optInt("ed_staytime"));
                tourDetailValues.put(PIN_TYPE,
                        data.optInt("ed_pin_type"));
                tourDetailValues.put(FARE,
                        data.optInt("ed_fare"));
                tourDetailValues.put(DISTANCE,
                        data.optInt("ed_distance"));
                tourDetailValues.put(TRAVEL_TIME,
                        data.optInt("ed_time"));
                tourDetailValues.put(NAVITYPE,
                        data.optString("ed_navitype"));
                tourDetailValues.put(DID, did);
                db.insert(TOUR_DETAIL_TABLE, null, tourDetailValues);

                if (!photoId.equals("")) {
                    ContentValues photoValues;
                    photoValues = new ContentValues();
                    photoValues.put(PHOTO_ID, photoId);
                    photoValues.put(PHOTO_URL,
                            data.optString("ed_photo_url"));
                    photoValues.put(AREA_CD,
                            data.optString("ed_area_cd"));
                    photoValues.put(AREA_NAME,
                            data.optString("ed_area_name"));
                    photoValues.put(PHOTO_NAME,
                            data.optString("ed_photo_name"));
                    photoValues.put(PHOTO_NAME_KANA,
                            data.optString("ed_photo_name_kana"));
                    photoValues.put(GENRE_CATEGORY,
                            data.optString("ed_genre_category"));
                    photoValues.put(GENRE_CD,
                            data.optString("ed_genre_cd"));
                    photoValues.put(INFO_TYPE,
                            data.optString("ed_info_type"));
                    updateOrInsert(db, PHOTO_TABLE, photoValues, PHOTO_ID + " = ?", new String[] {
                        photoId
                    });
                }
            }
            db.setTransactionSuccessful();
            mMyTourUpdated = false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Serialises a whole genre table as {genre_data: [{genre_cd, genre_category, dc}]}, or returns
     * null for an empty table; the index choice follows tableName, though both tables use the same
     * positions.
     */
    private JSONObject createGenreJSONObject(Context context, String tableName)
            throws JSONException {

        boolean isMap = tableName.equals(MAP_GENRE_TABLE);
        int GENRE_CD_INDEX = isMap ? MAP_GENRE_TBL_GENRE_CD_INDEX
                : PHOTO_GENRE_TBL_GENRE_CD_INDEX;
        int GENRE_CATEGORY_INDEX = isMap ? MAP_GENRE_TBL_GENRE_CATEGORY_INDEX
                : PHOTO_GENRE_TBL_GENRE_CATEGORY_INDEX;
        int DEFAULT_ON_INDEX = isMap ? MAP_GENRE_TBL_DEFAULT_ON_INDEX
                : PHOTO_GENRE_TBL_DEFAULT_ON_INDEX;

        JSONObject json = new JSONObject();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        try {
            if (0 == cursor.getCount()) {
                return null;
            }

            JSONArray genre_data = new JSONArray();
            json.put("genre_data", genre_data);
            cursor.moveToFirst();

            int len = cursor.getCount();
            for (int i = 0; i < len; i++) {
                JSONObject datum = new JSONObject();
                datum.put(GENRE_CD, cursor.getString(GENRE_CD_INDEX));
                datum.put(GENRE_CATEGORY,
                        cursor.getString(GENRE_CATEGORY_INDEX));
                datum.put(DEFAULT_ON, cursor.getInt(DEFAULT_ON_INDEX));
                genre_data.put(datum);

                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return json;
    }

    /**
     * Number of rows in the tour table, counted without the tour_detail join the my_tour view
     * applies.
     */
    public int getFavoriteTourTableRowCount(Context context) {

        return getTableRowCount(TOUR_TABLE);
    }

    @Override
    public void registerActivity(Activity activity) {

        mActivity = activity;
    }

    /**
     * Clears the registration whatever activity is passed in.
     */
    @Override
    public void unregisterActivity(Activity activity) {

        mActivity = null;
    }

    /**
     * Starts a refresh of favourite photos: takes mFavoritePhotoLock so readers wait, stamps the
     * start time and requests the data. When the newest request comes back with "0000", the
     * rebuild runs in an AsyncTask and the lock is released in onPostExecute; a superseded
     * request, another status or a JSON or parse error releases it straight away.
     */
    public void updateFavoritePhotos(Context context) {

        mFavoritePhotoLock.lock();
        final long updateTime = System.currentTimeMillis();
        mFavoritePhotoUpdateTime = updateTime;
        new KankoCgi(context, new KankoCgi.KankoCgiListener() {

            @Override
            public void onLoadedCgiCallback(final JSONObject json, JSONObject header) {

                try {
                    if (CommHeaderJsonConverter.toCommHeader(header).getStatus().equals("0000")) {
                        // A later call has overwritten the stamp, so this response is out of date
                        // and only the lock is released.
                        if (updateTime == mFavoritePhotoUpdateTime) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {

                                    try {
                                        recreateFavoritePhotoTable(json, updateTime);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {

                                    // Each refresh releases its own hold on the lock.
                                    mFavoritePhotoLock.unlock();
                                }
                            }.execute();
                        } else {
                            mFavoritePhotoLock.unlock();
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mFavoritePhotoLock.unlock();
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                    mFavoritePhotoLock.unlock();
                    return;
                }
                mFavoritePhotoLock.unlock();
            }
        }).syncData(8);
    }

    /**
     * Icon counterpart of updateFavoritePhotos, holding mMyIconLock so getIconByPoiId queues
     * requests until the rebuild finishes.
     */
    public void updateMyIcons(Context context) {

        mMyIconLock.lock();
        final long updateTime = System.currentTimeMillis();
        mMyIconUpdateTime = updateTime;
        new KankoCgi(context, new KankoCgi.KankoCgiListener() {

            @Override
            public void onLoadedCgiCallback(final JSONObject json, JSONObject header) {

                try {
                    if (CommHeaderJsonConverter.toCommHeader(header).getStatus().equals("0000")) {
                        if (updateTime == mMyIconUpdateTime) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {

                                    try {
                                        recreateMyIconTable(json, updateTime);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {

                                    mMyIconLock.unlock();
                                }
                            }.execute();
                        } else {
                            mMyIconLock.unlock();
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mMyIconLock.unlock();
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                    mMyIconLock.unlock();
                    return;
                }
                mMyIconLock.unlock();
            }
        }).syncData(2);
    }

    /**
     * Stores the section's lastupdate time under tableName in last_update; callers run it inside
     * their rebuild transaction, so the time is kept only when the rebuild commits.
     */
    private void setLastUpdate(SQLiteDatabase db, JSONObject json, String tableName)
            throws ParseException, JSONException {

        long lastUpdate = getCgiDate(json, "lastupdate");
        ContentValues updateValues = new ContentValues();
        updateValues.put(INFO_NAME, tableName);
        updateValues.put(LAST_UPDATE, lastUpdate);
        updateOrInsert(db, LAST_UPDATE_TABLE, updateValues, INFO_NAME + " = ?", new String[] {
            tableName
        });
    }

    /**
     * Converts a server time string to milliseconds since the epoch; a missing key throws
     * JSONException and a malformed string ParseException. Synchronizing on the shared format
     * keeps parses from interleaving across the threads that rebuild tables.
     */
    private long getCgiDate(JSONObject json, String key) throws ParseException, JSONException {

        // "-" は現在時刻として扱う
        synchronized (sCgiDateFormat) {
            return json.getString(key).equals("-") ? Calendar.getInstance().getTimeInMillis()
                    : sCgiDateFormat.parse(json.getString(key)).getTime();
        }
    }

    /**
     * Removing the row makes getLocalLastupdate return 0 for that name, so the next comparison
     * finds the dataset stale.
     */
    private void deleteLastUpdate(SQLiteDatabase db, String tableName) {

        db.delete(LAST_UPDATE_TABLE, INFO_NAME + " = ?", new String[] {tableName});
    }

    /**
     * Returns the stored time for a dataset name, or 0 when no row exists.
     */
    private long getLocalLastupdate(String infoName) {

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(LAST_UPDATE_TABLE);
        Cursor c = qb.query(db, null, INFO_NAME + " = ?", new String[] {
            infoName
        }, null, null, null);
        long lastupdate = 0;
        if (0 != c.getCount()) {
            c.moveToFirst();
            lastupdate = c.getLong(LAST_UPDATE_TBL_LAST_UPDATE_INDEX);
        }
        c.close();
        return lastupdate;
    }

    /**
     * Returns a cursor over one page of a table, already moved to its first row, which the caller
     * must close; limit and offset are bound, so limit 10 and offset 20 give rows 21 to 30 in
     * SQLite's order. The table name is concatenated into the SQL.
     */
    @SuppressWarnings("unused")
    private Cursor getAllColumnCursor(String tableName, int offset, int limit) {

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String SELECT = "SELECT * FROM " + tableName + " LIMIT ? OFFSET ?";
        Cursor c = db.rawQuery(SELECT, new String[] {
                Integer.toString(limit), Integer.toString(offset)
        });
        c.moveToFirst();
        return c;
    }

    /**
     * The table name is concatenated into the SQL rather than bound, so it has to be one of the
     * table constants.
     */
    private int getTableRowCount(String tableName) {

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String SELECT = "SELECT count(*) FROM " + tableName;
        Cursor c = db.rawQuery(SELECT, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    /**
     * Updates every row matching the where clause and inserts only when none matched, which keeps
     * one row per key as long as all writes go through here. The callers in this class run it
     * inside a transaction, so the update or insert commits or rolls back with their other writes.
     */
    private void updateOrInsert(SQLiteDatabase db, String tableName,
            ContentValues values,
            String whereClause, String[] whereArgs) {

        int photoUpdateCnt = db.update(tableName, values, whereClause, whereArgs);
        if (0 == photoUpdateCnt) {
            db.insert(tableName, null, values);
        }
    }

    /**
     * Replaces whatever header was passed: a non-null json gets the success header and null gets
     * the not-found header, so callers tell a local hit from an empty result by status alone.
     */
    private void notifyKankoCgiListener(KankoCgi.KankoCgiListener listener, JSONObject json,
            JSONObject header) {

        try {
            if (null != json) {
                header = new JSONObject(SUCCESS_HEADER);
            } else {
                header = new JSONObject(NOT_FOUND_HEADER);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onLoadedCgiCallback(json, header);
    }

    /**
     * Shows dialog 4000 on the UI thread, and only while an activity is registered and not
     * finishing.
     */
    private void showCommunicateError() {

        if (null != mActivity && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    mActivity.showDialog(4000);
                }
            });
        }
    }

    /**
     * Holds one getIconByPoiId call made during an icon refresh, so the waiting task can replay it
     * once mMyIconLock is free.
     */
    public static class IconLoadRequest {

        private Context mContext;

        private String mPoiId;

        private ImageDownloader.LoadListener mListener;

        public IconLoadRequest(Context context, String poiId, ImageDownloader.LoadListener listener) {

            mContext = context;
            mPoiId = poiId;
            mListener = listener;
        }

        public Context getContext() {
            return mContext;
        }

        public void setContext(Context context) {
            mContext = context;
        }

        public String getPoiId() {
            return mPoiId;
        }

        public void setPoiId(String poiId) {
            mPoiId = poiId;
        }

        public ImageDownloader.LoadListener getListener() {
            return mListener;
        }

        public void setListener(ImageDownloader.LoadListener listener) {
            this.mListener = listener;
        }
    }
}
