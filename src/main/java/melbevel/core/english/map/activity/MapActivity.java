/*
 * Base class for the app's map screens: it builds a MapView from the launching Intent and a static
 * list of photo/resort pairs, places POI pins once the map surface exists, and routes zoom, touch
 * and location events into POI searches and clustering that subclasses implement. onResume
 * attaches the map listeners and a connectivity receiver, and onPause detaches them, saves the
 * zoom and may tear the map down. Positioning shows a progress dialog, then polls the last known
 * fix every 2000 ms and checks it with a server before moving the map. The POI lists are shared
 * with worker threads and guarded by locking on themselves.
 */
package melbevel.core.english.map.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.location.KankoLocation;
import melbevel.core.english.location.KankoLocationListener;
import melbevel.core.english.map.MapView;
import melbevel.core.english.map.PoiGenre;
import melbevel.core.english.map.ProbeData;
import melbevel.core.english.map.RequestParam;
import melbevel.core.english.map.opengl.AnimationHelper;
import melbevel.core.english.map.poi.KankoPoiView;
import melbevel.core.english.map.poi.MarkerPoi;
import melbevel.core.english.map.poi.MarkerPoiLocationView;
import melbevel.core.english.map.poi.PinType;
import melbevel.core.english.map.poi.PoiView;
import melbevel.core.english.map.poi.TourPoiView;
import melbevel.core.english.map.util.LocationLib;
import melbevel.core.english.map.zdcmap.ZdcTarget;
import melbevel.core.english.map.zdcmap.ZdcZoom;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.Kanko;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.model.SystemUtil;
import melbevel.core.english.util.JudgePosition;
import melbevel.core.english.widget.KankoDialog;

/**
 * 地図画面の抽象化。
 */
public abstract class MapActivity extends KankoActivity implements View.OnClickListener, View.OnTouchListener, MapView.ZoomAnimEndListener,
                                                                   MapView.OnTouchZoomListener, MapView.OnTouchListener, MapView.OnTouchMoveListener, KankoLocationListener
{
    // デバッグ表示フラグ
    public static final boolean DBG_ENABLE = false;

    // 位置測位時のproviderタイプ
    private String locationType;
    
    // 呼び出し元パラメータ
    public static final String PARAMS_PRIMARY_NAME_IS_ROUTE_INFO         = "PrimaryNameIsRouteInfo";
    /**
     * Intent extra keys. init reads the boot flags and the map centre, setListPrimaryName reads
     * the primary-name flags and names, and setLocationMarker reads PARAMS_CENTER_MARKER. A
     * missing extra falls back to the default passed to each getXxxExtra call.
     */
    public static final String PARAMS_PRIMARY_NAME_IS_SHOOT_POINT        = "PrimaryNameIsShootPoint";
    public static final String PARAMS_USE_POI_NAME_AS_PRIMARY   = "UsePoiNameAsPrimary";
    public static final String PARAMS_PRIMARY_POI_NAME_AS_SEARCH_RESULT  = "PrimaryPoiNameAsSearchResult";
    public static final String PARAMS_PRIMARY_POI_NAME                   = "PrimaryPoiName";
    public static final String PARAMS_DISPLAY_SHOOTING_LOCATION          = "displayShootingLocation";
    public static final String PARAMS_VISIBLE_POIS                       = "ParamsVisiblePois";
    public static final String PARAMS_CENTER_LATTUDE                     = "ParamsLatitude";
    public static final String PARAMS_CENTER_LONGITUDE                   = "ParamsLongitude";
    public static final String PARAMS_IS_EXTERNAL_BOOT                   = "PARAMS_IS_EXTERNAL_BOOT";
    public static final String PARAMS_EXTERNAL_VISIBLE_GENRE_CODE        = "PARAMS_EXTERNAL_VISIBLE_GENRE_CODE";
    public static final String PARAMS_CALLER_ACTIVITY_NAME               = "PARAMS_CALLER_ACTIVITY_NAME";
    public static final String PARAMS_FROM_CHECKIN                       = "PARAMS_FROM_CHECKIN";
    public static final String PARAMS_CALLED_FROM_MAPACTIVITY            = "PARAMS_CALLED_FROM_MAPACTIVITY";
    public static final String PARAMS_CALLED_MAP_DRAWN_ROUTE             = "PARAM_CALLED_MAP_DRAWN_ROUTE";
    public static final String PARAMS_CENTER_MARKER                      = "paramsCenterMarker";
    public static final String PARAMS_COLLECTION_NAME                    = "CollectionName";

    public static final String PARAM_ROUTE_CLEAR                         = "PARAM_ROUTE_CLEAR";

    // 無効なPOI ID
    public static final String INVALID_POI_ID                            = "invalid_id";
    /**
     * Sentinel index of -1 for "no POI". It sits apart from INVALID_POI_ID, which is the string
     * form kept in mSelectedId.
     */
    protected static final int INVALID_POI_INDEX                         = -1;

    // ブロードキャストメッセージ
    public static final String SHOW_REGION = "show_region";

    // プローブデータ送信パラメータ
    public static final String PROBE_DTYP = "14";
    public static final String PROBE_PTYP = "1";

    // 子Activity結果返信値
    protected static final int REQUEST_TOUR_PLAN_RESULT                  = 1;
    /**
     * Request codes for child activities. Each must stay distinct so that a result can be matched
     * to the request that started it.
     */
    protected static final int REQUEST_RECOGNIZE_SPEECH                  = 2;
    protected static final int REQUEST_SEARCH_RESULT_SELECT              = 3;
    protected static final int REQUEST_GALLERY_ITEM_PHOTO_ACTIVITY       = 4;
    public static final int REQUEST_RESORT_INFO_GALLERY_ITEM_PHOTO_ACTIVITY = 5;
    protected static final int REQUEST_CHECK_COLLECTION                  = 6;
    protected static final int REQUEST_TOUR_OVERWRITTEN                  = 7;
    protected static final int REQUEST_CHECK_IN                          = 8;

    // ダイアログ
    protected static final int DIALOG_LAYER_SETTING                      = 1;
    /**
     * Dialog ids handled by showDialog. onCreateDialog builds only DIALOG_GPS_LOCATIONING and
     * DIALOG_CONFIRM_LOCATION_SETTING here and passes any other id to the parent, so these values
     * must not collide with the parent's ids, such as DIALOG_EXIT_APP.
     */
    protected static final int DIALOG_TOUR_PLAN_CONFIRM                  = 2;
    protected static final int DIALOG_SELECT_START                       = 3;
    protected static final int DIALOG_SELECT_VISIT_SPOT                  = 4;
    protected static final int DIALOG_SELECT_GOAL                        = 5;
    protected static final int DIALOG_SELECT_TRANSPORTATION              = 6;
    protected static final int DIALOG_TOUR_SIMULATION_DURING             = 9;
    protected static final int DIALOG_FAILED_RECOGNIZE_SPEECH            = 8;
    protected static final int DIALOG_KEYWORD_RESULT_NOT_FOUND           = 10;
    protected static final int DIALOG_KEYWORD_SEARCH_DURING              = 11;
    protected static final int DIALOG_CONFIRM_REGISTER_TOUR_OVERWRITE    = 13;
    protected static final int DIALOG_REGISTER_TOUR_CONFIRM              =12;
    protected static final int DIALOG_RIGIST_TOUR_DURING                 = 14;
    protected static final int DIALOG_SELECT_POI_NORMAL                  = 15;
    protected static final int DIALOG_GPS_LOCATIONING                    = 16;
    protected static final int DIALOG_CONFIRM_CLEAR_ROUTE                = 18;
    protected static final int DIALOG_CONFIRM_LOCATION_SETTING           = 19;
    protected static final int DIALOG_FAILED_REGISTER_ROUTE              = 20;
    protected static final int DIALOG_VOICE_NOT_SUPPORTED                = 21;
    protected static final int DIALOG_ERROR_FAILED_SIMULATION            = 22;

    // 各種待ち時間・スレッド名
    public static final int SEARCHING_ANIM_TICK_MARGIN = 10;
    /**
     * Poll period in ms for mLocationChangeChecker, and also the delay before its first run after
     * positioning starts.
     */
    public static final int LOCATION_CHECK_MARGIN_TIME = 2000;
    private static final int SHOW_TOAST_MARGIN_TIME = 2000;
    /**
     * Minimum gap in ms between accepted zoom-button clicks. It is also the delay after a touch-up
     * before POIs are re-evaluated in onTouchCallback.
     */
    private static final long ZOOM_CLICK_MARGIN_TIME = 600L;
    private static final String THREAD_NAME_CHECK_POI_FAVORITE = "Thread : MapActivity check Poi Favorite";
    private static final String THREAD_NAME_CHECK_PIN_3D = "Thread : MapActivity check Pin 3D";
    private static final String THREAD_NAME_INIT_AFTER_CREATED_MAP_SURFACE = "Thread : init after created Map Surface";

    // Poi削除タイプ
    public enum DeleteType {
        /**
         * Categories passed as an EnumSet to MapView.clearPoi. clearPois sends only KankoPoi and
         * clearMakerPoi sends only MarkerPoi, so cluster categories survive both.
         */
        KankoPoi, MarkerPoi, ClusterPref, ClusterArea
    }
    
    /**
     * Static hand-off slot that the caller fills before starting the activity. initPhotoAndSubject
     * copies only the reference, so later changes to the list are seen by this screen too.
     */
    public static List<PhotoAndSubject> sPhotoAndSubjects;
    
    /**
     * Per-instance view of the data to pin. A null or empty list leads setUpPoi to the
     * layer-search path and makes initDefaultMapPos keep the default centre.
     */
    protected List<PhotoAndSubject> mPhotoAndSubjectlist;
    protected int mDisplayWidth;
    protected int mDisplayHeight;
    
    // 地図
    protected MapView mMapView = null;
    
    /** 表示済みPOIリスト */
    protected final List<KankoPoiView> mPois = Collections.synchronizedList(new ArrayList<KankoPoiView>());
    /** 追加POI */
    protected final List<MarkerPoi> mMarkerPois = Collections.synchronizedList(new ArrayList<MarkerPoi>());
    
    /**
     * Container in the layout that receives the MapView created in initMap. removeParent later
     * detaches the map from it.
     */
    private LinearLayout mMapViewBranch;
    private TextView mMapScaleText;
    
    // ズーム・コントロール系
    private ImageView mZoomInBtn;
    private ImageView mZoomOutBtn;
    
    /**
     * Time of the last accepted zoom click, shared by both buttons. It starts at 0, so the first
     * click always passes the 600 ms check.
     */
    private long mZoomBtnClickTime;
    
    // 描画系
    private final Handler mHandler = new Handler();

    // 位置測位系
    private final KankoLocation mLocator = KankoLocation.getInstance();
    /**
     * True while positioning runs. startLocation sets it from the locator's result, stopLocation
     * clears it, and the poll drops a server answer that arrives after it turns false.
     */
    protected boolean mIsOnLocation;
    /**
     * When true, changedLocation re-translates to the current centre instead of jumping to the
     * fix; the location marker moves in both cases.
     */
    protected boolean mIsOnLocationMapMove;
    /**
     * Reset to false when positioning starts and set to true by the first
     * OnLocationChangeCallback.
     */
    protected boolean mIsDoneFirstPositioning;
    private LocationProgressDialog mLocationProgressDlg;
    private MarkerPoiLocationView mLocationMarker;
    
    // レイヤー
    protected PoiGenre mPoiGenre;
    protected final RequestParam mRequestParam = new RequestParam();
    
    // メインレイアウト
    protected RelativeLayout mLayoutMain;
    
    // ズーム・コントロールレイアウト
    protected LinearLayout mLayoutZoomCtrl;
    
    // 縮尺レイアウト
    protected RelativeLayout mLayoutMapScale;
    
    // Toast連続表示抑止用
    private long mLastShowToastTime = 0;
    private String mLastShowToastMsg = "";
    
    // 表示位置指定Toast連続表示抑止用
    private long mLastShowGravityToastTime = 0;
    private String mLastShowGravityToastMsg = "";
    
    /**
     * Accuracy limits in metres for showGpsLevel. 0 or less gives no marks, under 50 gives three,
     * under 300 gives two, and anything else gives one.
     */
    private static final float GPS_LEVEL_JUDGE_NO_GAIN      = 0.0F;
    private static final float GPS_LEVEL_JUDGE_HIGH_GAIN    = 50.0F;
    private static final float GPS_LEVEL_JUDGE_MIDDLE_GAIN  = 300.0F;
    /**
     * 1000 * 60 * 1 = 60000, passed to the GPS start call as its timeout.
     */
    private static final int   GPS_LOCATION_TIMEOUT         = (1000*60*1);
    
    /**
     * Lets showGpsLevel toast at most once per resume; onResume clears it.
     */
    private boolean mIsDispGpsLevel;

    // 地図の初期位置・縮尺
    private int mDefaultLon = 503173140;
    /**
     * Fallback centre in the map's integer coordinates. init may replace it with intent extras,
     * and initDefaultMapPos may then replace it with a POI or photo coordinate.
     */
    private int mDefaultLat = 128440301;
    private int mDefaultScale = 13;
    /**
     * Field initialisers run in declaration order, so mDefaultScale (13) is already set when this
     * reads ZdcZoom.DEF[13].w. loadMapScaleZoom overwrites both values from preferences when they
     * are stored.
     */
    private float mDefaultPixelScale = ZdcZoom.DEF[mDefaultScale].w / 1.5F;

    // 選択中POI Id
    protected String mSelectedId = INVALID_POI_ID;
    /**
     * Set to true in init. Nothing else in this class reads or writes it.
     */
    protected boolean mIsSearchMenuOpened;
    /**
     * Scale last seen by checkChangeScale. init sets it from the new map centre, so the first zoom
     * that changes the level fires onChangeScale.
     */
    private int mLastMapScale;
    protected boolean mVisiblePoisFlag;
    protected boolean mDisplayShootingLoc;
    protected boolean mFromTourResult;
    protected boolean mCreatedTourPlan;
    
    /**
     * POI id chosen during setup for naming the list. It stays null if setUpResort or
     * setUpShotPoint did not run or placed nothing, and getPoiById then finds no match.
     */
    private String mPrimaryPoiId;
    
    // プロットデータ(履歴)管理Selver送信用
    private ProbeData mProbeData;

    // 外部からの使用かどうかフラグ
    protected boolean mIsExternalBoot;
    
    /** 最後に位置情報を取得した時刻 */
    private long mLastGetLocationTime = 0;
    
    private ImageView mSearchingMsg;
    /**
     * One reusable runnable drives the searching-message blink. Its running flag keeps start and
     * stop from posting it twice.
     */
    private final SearchingAnim mSearchingAnime = new SearchingAnim();

    /**
     * The theme must be applied before setContentView to take effect, which is why the app-type
     * check comes first. init then needs the inflated layout for every findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SystemUtil systemUtil = new SystemUtil(this);
        if (systemUtil.getAppType()==10) {
            setTheme(R.style.CustomBlackActionBar);
        }

        setContentView(R.layout.map_activity);
        this.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the scale label each time the screen becomes visible. The text is set on the
        // UI thread.
        updateMapScale();
    }

    /**
     * Listeners are re-attached here because onPause detaches them. A MapView event that arrives
     * while paused therefore never reaches this activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        mMapView.resume();
        
        TourPoiView.resumeToggleAnimationQueue();
        
        mMapView.setZoomAnimEndListener(this);
        mMapView.setOnTouchZoomListener(this);
        mMapView.setOnTouchDownListener(this);
        mMapView.setOnTouchMoveListener(this);
        
        mIsDispGpsLevel = false;

        // ネットワーク接続状態の変化を監視する
        registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Stopping positioning first also flushes any probe data and cancels the pollers before
        // the map pauses.
        stopLocation();
        
        saveMapScaleZoom();
        
        mMapView.pause();
        
        // ダウンロードキューをクリアする
        mMapView.clearDownloader();
        
        // The animation queues are cleared only when the activity is finishing, so a plain pause
        // keeps queued animations for the next resume.
        if (isFinishing()) {
            // アニメーションキューを削除する
            AnimationHelper.clearAnimationUpdateQueue();
            // トグルアニメーションキューをクリアする
            TourPoiView.clearToggleAnimationsQueue();
        }
        
        mMapView.setZoomAnimEndListener(null);
        mMapView.setOnTouchZoomListener(null);
        mMapView.setOnTouchDownListener(null);
        mMapView.setOnTouchMoveListener(null);
        
        // 終了しようとしているなら：位置測位マーカーPoiを開放する
        if (isFinishing() && mLocationMarker != null) {
            mMapView.clearTopPoi(mLocationMarker);
            mLocationMarker = null;
            printInfo("debug", "delete mLocationMarker");
        }
        
        unregisterReceiver(mConnectivityReceiver);
        
        // Tear-down runs on finish and also when isGoingBackToTop reports true. The MapView is
        // destroyed but the field is not nulled, so later code must not rely on the map still
        // working.
        if (isGoingBackToTop() || isFinishing()) {
            disposeMapViewAndOthers();
        }
    }
    
    /**
     * Detaches every POI listener before the lists are cleared, then destroys the map and removes
     * it from its parent. The mPois pass holds the list lock, while the mMarkerPois loop relies on
     * the synchronized wrapper only for each single call.
     */
    private void disposeMapViewAndOthers() {
        // MapViewに設定した各リスナ削除
        synchronized (mPois) {
            if (!mPois.isEmpty()) {
                for (KankoPoiView poi : mPois) {
                    poi.setOnTouchListener(null);
                    poi.setRedrawListener(null);
                }
            }
            mPois.clear();
        }
        
        if (!mMarkerPois.isEmpty()) {
            for (MarkerPoi poi : mMarkerPois) {
                poi.setRedrawListener(null);
            }
        }
        mMarkerPois.clear();
        
        if (mMapView != null) {
            mMapView.setOverlapTouchEventListener(null);
            mMapView.setOnSurfaceCreatedListener(null);
            mMapView.destroy();
            removeParent(mMapView);
            mMapView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the progress dialog once and keeps it in mLocationProgressDlg so that onPrepareDialog
     * and the pollers can drive its bar. Cancelling it stops positioning and hides the search box;
     * dismissing it in any way clears mIsNextShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GPS_LOCATIONING: {
                mLocationProgressDlg = new LocationProgressDialog(this);
                mLocationProgressDlg.setCanceledOnTouchOutside(false);
                mLocationProgressDlg.setCancelable(true);
                mLocationProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        stopLocation();
                        MapActivity.this.setVisibleSearchEditText(false);
                    }
                });
                mLocationProgressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mIsNextShowing = false;
                    }
                });
                dialog = mLocationProgressDlg;
                break;
            }

            case DIALOG_CONFIRM_LOCATION_SETTING: {
                dialog = new LocationChangeConfirmDialog(this);
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_GPS_LOCATIONING: {
                mLocationProgressDlg.setProgress(0);
                mHandler.post(mLocationProgressRunner);
                break;
            }
        }
        super.onPrepareDialog(id, dialog);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 画面の解像度、幅、高さ取得
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        mDisplayWidth = disp.getWidth();
        mDisplayHeight = disp.getHeight();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rtc = false;

        if (mIsExternalBoot && keyCode == KeyEvent.KEYCODE_BACK) {
            // 外部起動時は親クラスのダイアログ(ID 1002)を表示する
            showDialog(DIALOG_EXIT_APP);
            rtc = true;
        }
        else {
            rtc = super.onKeyDown(keyCode, event);
        }

        return rtc;
    }

    /**
     * 地図にアイコン表示する施設(POI)をセットアップする<br>
     * アイコン表示が必要なデータが追加された場合、適時、子クラスで追加する。
     */
    protected void setUpPoi()
    {
        if (mIsExternalBoot) {
            // リソートの外部呼び出し
            setUpExternalBoot();
        }
        else if (mFromTourResult || mCreatedTourPlan) {
        // ツアー結果・作成済みツアープランから遷移の時
        // 経由地ピンを表示する。
            setUpRoutePointPoi();
            checkPoiFavorite();
        }
        else if (mPhotoAndSubjectlist != null && mPhotoAndSubjectlist.size() > 0) {

            if (mDisplayShootingLoc) {
                // 撮影地点ピンのセットアップ
                setUpShotPoint();
            }
            else {
                // リソートの表示をセットアップ
                setUpResort();
            }
            checkPoiFavorite();
        }
        else {
            // 表示対象データが無い場合のPOI表示処理。
            if (isSwitchLayerSelected()) {
                requestSearchPoi();
            }
        }
        
        setListPrimaryName();
        
        setLocationMarker();
    }

    /**
     * リソート用のPOIをセットアップする
     */
    protected void setUpResort() {
        for (PhotoAndSubject item : mPhotoAndSubjectlist) {
            KankoPoiView poi = createPoi(item);
            if (poi != null) {
                poi.setRequested(true);
                poi.startLoaderForPin3D(getApplicationContext());
                mMapView.addPoi(poi);

                synchronized (mPois) {
                    mPois.add(poi);
                }
                
                poi.setShortenedName();
                dbgPrintPoi(poi);
            }
        }
        if (!mPois.isEmpty()) {
            mPrimaryPoiId = mPois.get(0).getPoiId();
        }
    }
    
    /**
     * 撮影地点ピンのセットアップ
     */
    protected void setUpShotPoint() {
        for (PhotoAndSubject item : mPhotoAndSubjectlist) {
            KankoPoiView poi = createPoi(item);
            KankoPoiView photoPoi = poi != null ? createPhotoPoi(item.getPhoto(), poi.getPoiId(), poi.getContDivision()) : null;
            if (poi != null && photoPoi != null) {
                Resort resort = (Resort)item.getInformation();

                poi.setPhoto(resort.getRepresentativePhoto());
                poi.setSkipGallery(true);
                poi.setRequested(true);
                poi.startLoaderForPin3D(getApplicationContext());
                photoPoi.setRequested(true);
                mMapView.addPoi(photoPoi);

                synchronized (mPois) {
                    mPois.add(photoPoi);
                }
                photoPoi.setShortenedName();
                dbgPrintPoi(photoPoi);

                mMapView.addPoi(poi);

                synchronized (mPois) {
                    mPois.add(poi);
                }
                poi.setShortenedName();
                dbgPrintPoi(poi);
                
                mPrimaryPoiId = poi.getPoiId();
            }
        }
    }

    /**
     * 経由地探しからの遷移の際に表示する経由地ピンのセットアップ
     */
    private void setUpRoutePointPoi() {
        if (mPhotoAndSubjectlist == null || mPhotoAndSubjectlist.size() <= 0) {
            return;
        }
        int size = mPhotoAndSubjectlist.size();
        for (int i = 0; i < size; i++) {
            PhotoAndSubject item = mPhotoAndSubjectlist.get(i);
            Resort resort = (Resort)item.getInformation();
            KankoPoiView poi;
            // ピン種別8：撮影地点
            if(resort.getPinType() == 8){
                poi = getPoiById("KankoShootingSpotId");
            } else {
                poi = getPoiById(resort.getId());
            }
            if (poi != null) {
                if (i == 0 ) {
                    poi.setTourStart(true);
                }
                else if (i == size - 1) {
                    poi.setTourGoal(true);
                }
                else {
                    poi.setTourNumber(i);
                }
            } else {
                if( resort.getPinType() == 8){
                    poi = createPhotoPoi(item.getPhoto(), resort.getId(), resort.getContentDivision());
                    if (poi != null) {
                        poi.setRequested(true);
                    }
                } else {
                    poi = createPoi(item);
                    if (poi != null) {
                        poi.setRequested(true);
                        poi.startLoaderForPin3D(getApplicationContext());
                        //userLocationが作成する位置の場合、位置情報を住所形式にする
                        if(poi.getContDivision().equals("USER_LOCATION_SELECTION_WORK")){
                            poi.setNameType(KankoPoiView.NameType.ADDRESS);
                        }
                    }
                }
                if(poi != null) {
                    mMapView.addPoi(poi);

                    synchronized (mPois) {
                        mPois.add(poi);
                    }
                    // Route pins keep the full name, while the resort and shot-point setups
                    // shorten theirs.
                    poi.setRawName();
                    dbgPrintPoi(poi);

                    if (i == 0 ) {
                        poi.setTourStart(true);
                    }
                    else if (i == size - 1) {
                        poi.setTourGoal(true);
                    }
                    else {
                        poi.setTourNumber(i);
                    }
                }
            }
        }
    }
    
    /**
     * 外部からの呼び出しによるリソートをセットアップする
     */
    private void setUpExternalBoot() {
        // The genre code comes from the launching Intent and may be null if the extra is absent.
        // The POI search that follows uses this temporary genre.
        mPoiGenre.setTemporaryGenre(getIntent()
                .getStringExtra(PARAMS_EXTERNAL_VISIBLE_GENRE_CODE));
        requestSearchPoi();
        return;
    }
    
    /**
     * Checks the Intent flags in a fixed order, and the first true one decides the list's primary
     * name. The POI-based branches need mPrimaryPoiId to match a pin. Null or empty name extras
     * leave the name unset.
     */
    private void setListPrimaryName() {
        Intent intent = getIntent();
        
        // 選択中のデータ情報を設定(検索結果選択から遷移の場合該当POI名設定)
        if (intent.getBooleanExtra(PARAMS_USE_POI_NAME_AS_PRIMARY, false)) {
            // リスト名に選択中POI名を利用する。
            KankoPoiView poi = getPoiById(mPrimaryPoiId);
            if (poi != null) {
                mPoiGenre.setPrimaryPoiName(PoiGenre.PrimaryNameType.SEARCH_RESULT,
                        poi.getRealName());
            }
        }
        else if (intent.getBooleanExtra(PARAMS_PRIMARY_NAME_IS_ROUTE_INFO, false)) {
            mPoiGenre.setPrimaryPoiName(PoiGenre.PrimaryNameType.NOTHING, getString(R.string.dialog_route_info));
        }
        else if (intent.getBooleanExtra(
                PARAMS_PRIMARY_NAME_IS_SHOOT_POINT, false)) {
            KankoPoiView poi = getPoiById(mPrimaryPoiId);
            if (poi != null) {
                mPoiGenre.setPrimaryPoiName(PoiGenre.PrimaryNameType.SHOOT_SPOT,
                        poi.getRealName());
            }
        }
        else if (intent.getBooleanExtra(
                PARAMS_PRIMARY_POI_NAME_AS_SEARCH_RESULT, false)) {
            String primaryName = intent.getStringExtra(PARAMS_PRIMARY_POI_NAME);
            if (primaryName != null && primaryName.length() > 0) {
                mPoiGenre.setPrimaryPoiName(PoiGenre.PrimaryNameType.SEARCH_RESULT, primaryName);
            }
        }
        else {
            // 指定されたPOI名をそのまま利用する
            String primaryName = intent.getStringExtra(PARAMS_PRIMARY_POI_NAME);
            if (primaryName != null && primaryName.length() > 0) {
                mPoiGenre.setPrimaryPoiName(PoiGenre.PrimaryNameType.NOTHING, primaryName);
            }
        }
    }

    /**
     * 初期化
     */
    protected void init()
    {
        mLayoutMain = (RelativeLayout) findViewById(R.id.main);
        
        Intent intent = getIntent();
        mDisplayShootingLoc = intent.getBooleanExtra(PARAMS_DISPLAY_SHOOTING_LOCATION, false);
        mVisiblePoisFlag = intent.getBooleanExtra(PARAMS_VISIBLE_POIS, false);
        mFromTourResult = intent.getBooleanExtra("PARAM_BOOT_MAP_FROM_TOUR_RESULT", false);
        mCreatedTourPlan = intent.getBooleanExtra("PARAM_BOOT_MAP_CREATED_TOUR_PLAN", false);
        mDefaultLat = intent.getIntExtra(PARAMS_CENTER_LATTUDE, mDefaultLat);
        mDefaultLon = intent.getIntExtra(PARAMS_CENTER_LONGITUDE, mDefaultLon);
        mIsExternalBoot = intent.getBooleanExtra(PARAMS_IS_EXTERNAL_BOOT, false);
        
        mIsSearchMenuOpened = true;
        
        loadMapScaleZoom();
        
        initPhotoAndSubject();

        // 地図系コントローラ初期化
        initMap();
        initZoomCtrl();
        initMapScale();

        mIsOnLocation = false;

        // レイヤー
        mPoiGenre = new PoiGenre(this);
        // mPoiGenre is assigned after initMap, while setUpPoi on the surface thread reads it; the
        // surface callback is only registered inside initMap.
        mPoiGenre.request();
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        mDisplayWidth = disp.getWidth();
        mDisplayHeight = disp.getHeight();

        ZdcTarget center = mMapView.getMapCenter();
        // Seeds the scale tracker so that checkChangeScale fires only on a real change.
        mLastMapScale = center.mScale;
        mSearchingMsg = (ImageView) findViewById(R.id.searching_msg);
    }

    /**
     * ズームコントロール初期化
     */
    protected void initZoomCtrl()
    {
        // Both buttons share onClick, which tells them apart by view id.
        mLayoutZoomCtrl = (LinearLayout) findViewById(R.id.zoom_controller);

        mZoomInBtn = (ImageView) findViewById(R.id.map_zoom_up);
        mZoomInBtn.setOnClickListener(this);

        mZoomOutBtn = (ImageView) findViewById(R.id.map_zoom_down);
        mZoomOutBtn.setOnClickListener(this);
    }

    /**
     * 縮尺情報の初期化
     */
    protected void initMapScale()
    {
        mLayoutMapScale = (RelativeLayout) findViewById(R.id.map_scale);
    }

    /**
     * Only copies the static reference; a null static leaves the list null.
     */
    private void initPhotoAndSubject()
    {
        mPhotoAndSubjectlist = sPhotoAndSubjects;
    }

    /**
     * 地図の初期化
     */
    protected void initMap()
    {
        // デフォルトマップ位置を選択済みPOIの座標に設定
        initDefaultMapPos();
        
        mMapView = new MapView(getApplicationContext());
        // The listener runs at most once: it is cleared right after the setup thread starts, or at
        // once when the activity is already finishing. POI setup and the first cluster request run
        // off the callback thread, and the thread checks isFinishing again before starting work.
        mMapView.setOnSurfaceCreatedListener(new MapView.OnSurfaceCreatedListener() {
            @Override
            public void onCreated() {
                if (isFinishing()) {
                    mMapView.setOnSurfaceCreatedListener(null);
                    return;
                }
        
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        setUpPoi();
                        requestCluster(false);

                        onMapSurfaceCreated();
                    }
                });
                thread.setName(THREAD_NAME_INIT_AFTER_CREATED_MAP_SURFACE);
                thread.start();
                mMapView.setOnSurfaceCreatedListener(null);
            }

        });

        mMapView.initialize(mDefaultLon, mDefaultLat, mDefaultScale, mDefaultPixelScale);

        mMapViewBranch = (LinearLayout) findViewById(R.id.map_view);
        mMapViewBranch.addView(mMapView);
        mMapScaleText = (TextView) findViewById(R.id.map_scale_text);
    }

    /**
     * 地図のデフォルトセンターを設定<br>
     * ※以下の優先順にデフォルトマップ位置を設定。無いならデフォルト値
     * <li>撮影地点モード時は先頭データの写真の座標
     * <li>それ以外の場合は代表POI、無ければ先頭POI
     */
    private void initDefaultMapPos() {
        if (mPhotoAndSubjectlist == null || mPhotoAndSubjectlist.size() <= 0) {
            return;
        }
        
        if (!mCreatedTourPlan) {
            if (!mDisplayShootingLoc) {
            // 複数POI設定済み時に代表POIの座標を利用する。
                Resort top = null;
                boolean set_center = false;
            // The loop does not break, so if several POIs are representative, the last one with a
            // coordinate sets the centre. The first Resort is remembered as a fallback.
            for (PhotoAndSubject item : mPhotoAndSubjectlist) {
                Resort resort = getResort(item);
                if (resort != null) {
                    if (resort.isCollectionRepPoi()) {
                        Coordinate coord = resort.getCoordinate();
                        if (coord != null) {
                            mDefaultLon = coord.getLon();
                            mDefaultLat = coord.getLat();
                            set_center = true;
                        }
                    }
                    if (top == null) {
                        top = resort;
                    }
                }
            }
            // 代表POIが無い場合は先頭POIを地図センタとして使う。
                if (!set_center && top != null) {
                    Coordinate coord = top.getCoordinate();
                    if (coord != null) {
                        mDefaultLon = coord.getLon();
                        mDefaultLat = coord.getLat();
                    }
                }
            }
            else {
                // 撮影地点モード時は写真の座標をセンターにして地図表示をする。
                PhotoAndSubject item = mPhotoAndSubjectlist.get(0);
                // Only a ModernPhoto carries a coordinate; any other photo type keeps the current
                // default centre.
                if (item.getPhoto() instanceof ModernPhoto) {
                    Coordinate coord = ((ModernPhoto) item.getPhoto()).getCoordinate();
                    if (coord != null) {
                        mDefaultLon = coord.getLon();
                        mDefaultLat = coord.getLat();
                    }
                }
            }
        }
        mRequestParam.mLon = mDefaultLon;
        mRequestParam.mLat = mDefaultLat;
        mRequestParam.mScale = mDefaultScale;
    }

    /**
     * Empty hooks for subclasses. No method in this class calls them.
     */
    protected void onPrepareUpdatePoi()
    {
    }

    protected void onPostUpdatePoi()
    {
    }

    protected void onPostUpdateMarkerPoi()
    {
    }

    /**
     * 現在のスレッドがUIスレッドなのかどうかチェックする<br>
     * 
     * @param ctx メインルーパー取得用のコンテキスト
     * @return 現在のスレッドがUIスレッドならtrue
     */
    public static boolean isUiThread(Context ctx)
    {
        Thread curThread = Thread.currentThread();
        Thread uiThread = ctx.getMainLooper().getThread();

        return curThread.equals(uiThread);
    }

    /**
     * Attached only to pins made by createPoi and createPhotoPoi, which is why the cast holds.
     * Returning false leaves the event unconsumed so the pin's other handling still runs. An
     * unselected pin is highlighted alone, unless location selection mode is active.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        KankoPoiView poi = (KankoPoiView) v;
        // 選択中のPOIを光らせる
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (!poi.isSelected()) {
                    if (!isActiveLocSelect()) {
                        mMapView.clearPoiHighlight();
                        mMapView.setPoiHighlight(poi, true);
                    }
                }
                break;
            }
            default:
                break;
        }

        printInfo("Poi " + poi.getRealName() + " : action " + event.getAction());

        return false;
    }

    /**
     * Any click first hides the search box. A zoom runs only when more than 600 ms have passed
     * since the last accepted zoom click, for example a second tap at 400 ms is ignored but one at
     * 700 ms is accepted. POI search and clustering are then re-evaluated for the new scale.
     */
    public void onClick(View v)
    {
        long currentTime = System.currentTimeMillis();
        setVisibleSearchEditText(false);

        int id = v.getId();
        if (id == R.id.map_zoom_up) 
        {
            if (currentTime - mZoomBtnClickTime > ZOOM_CLICK_MARGIN_TIME) {
                mMapView.zoomIn();
                requestPoiEvalScale();
                requestCluster(false);

                mZoomBtnClickTime = currentTime;
            }
        }
        else if (id == R.id.map_zoom_down) 
        {
            if (currentTime - mZoomBtnClickTime > ZOOM_CLICK_MARGIN_TIME) {
                mMapView.zoomOut();
                requestPoiEvalScale();
                requestCluster(false);
                
                mZoomBtnClickTime = currentTime;
            }
        }
    }

    /**
     * Hook that runs on the setup worker thread after POIs and clusters are requested; an override
     * must post any view changes to the UI thread.
     */
    protected void onMapSurfaceCreated()
    {
    }

    /**
     * マップの縮尺情報を設定します.
     */
    private void updateMapScale()
    {
        runOnUiThread(new Runnable() 
        {
            public void run() {
                if (mMapScaleText != null && mMapView != null) 
                {
                    float pixelLength = mMapView.getPixelMeter() * 100;
                    
                    String dis;
                    if (pixelLength < 1000) 
                    {
                        dis = String.valueOf(((int) pixelLength)) + "m";
                    }
                    else if (pixelLength >= 1000 && pixelLength < 10000) 
                    {
                        pixelLength = pixelLength / 1000;
                        dis =String.valueOf(String.format("%.1f", pixelLength)) + "km";
                    }
                    else 
                    {
                        pixelLength = pixelLength / 1000;
                        dis = String.valueOf(((int) pixelLength)) + "km";
                    }
                    mMapScaleText.setText(dis);
                    mMapScaleText.invalidate();
                }
            }
        });
    }

    /**
     * Called when a zoom animation ends. The label and buttons are refreshed before the scale
     * check, so onChangeScale sees the controls already updated.
     */
    public void zoomAnimEnd()
    {
        updateMapScale();
        updateZoomCtrl();

        checkChangeScale();
        requestPoiEvalScale();
        requestCluster(false);
    }

    /**
     * Runs the same sequence as zoomAnimEnd for pinch zoom.
     */
    public void onTouchZoom()
    {
        updateMapScale();
        updateZoomCtrl();

        checkChangeScale();
        requestPoiEvalScale();
        requestCluster(false);
    }

    /**
     * Hook for subclasses, called by checkChangeScale only when the level differs from
     * mLastMapScale.
     */
    protected void onChangeScale()
    {}

    /**
     * フォーカスの縮尺変更をチェックする.<br>
     * 縮尺変更後、イベントメソッドをコールする。
     */
    private void checkChangeScale()
    {
        ZdcTarget center = mMapView.getMapCenter();
        if (center.mScale != mLastMapScale) {
            onChangeScale();
            
            printInfo("change scale " + mLastMapScale +" -> " + center.mScale);
            
            mLastMapScale = center.mScale;
        }
    }

    /**
     * After a touch-up it waits 600 ms before checking the pan distance, so a pan that is still
     * settling does not trigger several searches.
     */
    public void onTouchCallback(MotionEvent event) 
    {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPoiEvalDistance();
                    requestCluster(false);
                }
            }, ZOOM_CLICK_MARGIN_TIME);
        }
    }

    public void onTouchMove() 
    {}
    
    /**
     * ズームコントロールを必要に応じてアップデートする.
     */
    private void updateZoomCtrl() 
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                if (!mMapView.isScaleMaximized()) 
                {
                    mZoomInBtn.setEnabled(true);
                    mZoomInBtn.setClickable(true);
                }
                else 
                {
                    mZoomInBtn.setClickable(false);
                    mZoomInBtn.setEnabled(false);
                    mZoomInBtn.setPressed(false);
                }

                if (!mMapView.isScaleMinimized()) 
                {
                    mZoomOutBtn.setEnabled(true);
                    mZoomOutBtn.setClickable(true);
                }
                else 
                {
                    mZoomOutBtn.setClickable(false);
                    mZoomOutBtn.setEnabled(false);
                    mZoomOutBtn.setPressed(false);
                }
            }
        });
    }
    
    /**
     * ネットワーク測位スタート
     */
    protected void startLocation00()
    {
        // 位置測位がサポートされていない場合の処理
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        locationType = "network";
        if (!providers.contains(locationType)) {
            showDialog(DIALOG_CONFIRM_LOCATION_SETTING);
        }
        else {
            mIsOnLocation = mLocator.startLocation(this, this, 2);
            if (mIsOnLocation) {
                mIsDoneFirstPositioning = false;
                mIsNextShowing = true;
                showDialog(DIALOG_GPS_LOCATIONING);
                
                // LocationProvider切り替え監視をスタートする
                getHandler().postDelayed(mLocationChangeChecker, LOCATION_CHECK_MARGIN_TIME);
            }
            else {
                ToastShow(R.string.failed_start_location, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * GPS測位スタート
     */
    protected void startLocation()
    {
        // 位置測位がサポートされていない場合の処理
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        if (!providers.contains("gps")) {
            showDialog(DIALOG_CONFIRM_LOCATION_SETTING);
        }
        else {
            mIsOnLocation = mLocator.startLocation(this, this, GPS_LOCATION_TIMEOUT, 1);
            if (mIsOnLocation) {
                mIsDoneFirstPositioning = false;
                mIsNextShowing = true;
                showDialog(DIALOG_GPS_LOCATIONING);
                
                // LocationProvider切り替え監視をスタートする
                getHandler().postDelayed(mLocationChangeChecker, LOCATION_CHECK_MARGIN_TIME);
            }
            else {
                ToastShow(R.string.failed_start_location, Toast.LENGTH_SHORT);
            }
        }
    }
    
    /**
     * GPS測位ストップ
     */
    protected void stopLocation() 
    {
        mIsOnLocation = false;
        mLocator.stopLocation(this);

        if (isShowingLocationProgress()) {
            dismissDialog(DIALOG_GPS_LOCATIONING);
        }
        
        if (mProbeData != null) {
            mProbeData.executeSendCgi();
            mProbeData = null;
        }
        
        // LocationProvider切り替え監視をストップする
        getHandler().removeCallbacks(mLocationChangeChecker);
        
        getHandler().removeCallbacks(mLocationProgressRunner);
    }

    /**
     * 位置測位イベント処理(直接位置測位クラスからコールされるのでこの時点で測位完了)
     */
    public void OnLocationChangeCallback(Location location) 
    {
        if (mProbeData == null) {
            // プロットデータ履歴Selver送信クラスを処理開始
            mProbeData = new ProbeData(this);
        }
        
        mIsDoneFirstPositioning = true;
        
        if (mLocationMarker != null) {
            mLocationMarker.setVisibility(View.VISIBLE);
        }
    }

    protected void changedLocation(Location location)
    {
        // 位置情報をZDC内部で利用されている座標へ変換
        int[] pos = convertPosition(location);
        
        if (mIsOnLocation) {
            if (!mIsOnLocationMapMove) {
                // On the first fix the progress dialog closes and the signal level is toasted;
                // later fixes skip this because the dialog is no longer showing.
                if (isShowingLocationProgress()) {
                    dismissDialog(DIALOG_GPS_LOCATIONING);
                    showGpsLevel(location);
                }
                
                mMapView.setCenter(pos[0], pos[1]);
                moveLocationMarker(pos);
            }
            else {
                mMapView.translate(mMapView.getMapCenter());
                moveLocationMarker(pos);
            }
            
            printInfo("location change provider = " + location.getProvider() + " : Accuracy = " + location.getAccuracy());
        }
    }

    public void OnLocationTimeoutCallback()
    {
        // Posted to mHandler so that the stop, the dialog dismissal and the toast all run on the
        // thread that owns the handler, whichever thread the locator calls back on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopLocation();
                onLocationTimeOut();

                // 位置測位タイムアウトメッセージ表示
                ToastShow(R.string.timeout_location, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Losing a provider ends positioning altogether rather than switching to another provider.
     */
    public void OnProviderDisabledCallback(String provider)
    {
        KankoLocation.dbgPrint("called OnProviderEnabledCallback() provider = " + provider);

        stopLocation();
    }
    
    public void OnProviderEnabledCallback(String provider)
    {
        KankoLocation.dbgPrint("called OnProviderEnabledCallback() provider = " + provider);
    }
    
    public void OnStatusChangedCallback(String provider, int status, Bundle extras)
    {
        KankoLocation.dbgPrint("called OnStatusChangedCallback() provider = " + provider + " : status = " + status);
    }

    /**
     * 現在処理無し
     */
    public void OnGetLastKnownLocation(Location gpsLastLocation, Location networkLastLocation) 
    {
    }
    
    /**
     * Shows a fixed total of three marks, filled marks first. For example an accuracy of 120 m is
     * under 300 but not under 50, so the toast shows two filled and one empty mark.
     */
    protected void showGpsLevel(Location location)
    {
        String gainMark = getString(R.string.gps_gain_mark);
        String nogainMark = getString(R.string.gps_nogain_mark);
        int markMax = 3;
        
        if (!mIsDispGpsLevel) {
            mIsDispGpsLevel = true;
            
            float accracy = location.getAccuracy();
            
            int gainMakrCnt;
            
            if (accracy <= GPS_LEVEL_JUDGE_NO_GAIN) {
                gainMakrCnt = 0;
            }
            else if (accracy < GPS_LEVEL_JUDGE_HIGH_GAIN) {
                gainMakrCnt = markMax;
            }
            else if (accracy < GPS_LEVEL_JUDGE_MIDDLE_GAIN) {
                gainMakrCnt = markMax - 1;
            }
            else {
                gainMakrCnt = markMax - 2;
            }
            
            String message = getString(R.string.gps_gain_message);
            for (int i=0; i<gainMakrCnt; i++) {
                message += gainMark;
            }
            
            for (int i=gainMakrCnt; i<markMax; i++) {
                message += nogainMark;
            }
            
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }
    
    private Runnable mLocationChangeChecker = new Runnable() {
        @Override
        public void run() {
            // 最新の位置情報を取得
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Reading the last known fix, rather than waiting for a callback, lets the poll see
            // fixes from either provider while the locator runs.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            
            if (location != null) {
                String strURL =getApplicationContext().getString(R.string.cgi_url);
                strURL+="/judgePosition.php";
                final String url = strURL;
                final Location fix = location;
                // The judgement waits on the server, so it runs on its own thread, and the rest
                // of the poll runs on the UI thread once the answer is in.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The server is sent WGS84 latitude and longitude converted by
                        // LocationLib, not the Tokyo-datum values that convertPosition produces.
                        final int mresult = JudgePosition.judgePositionResult(url, String.valueOf(LocationLib.convertLat(fix.getLatitude())), String.valueOf(LocationLib.convertLon(fix.getLongitude())));
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Positioning stopped while the server answered.
                                if (!mIsOnLocation) return;
                                Location location = fix;
                                // 対象地域外の場合は測位を中止する
                                if(mresult!=0){
                                    // In this branch the poll returns without reposting itself, so
                                    // polling stops here. Both the OK button and cancel then call
                                    // stopLocation and hide the marker POIs.
                                    MapActivity.this.dismissDialog(DIALOG_GPS_LOCATIONING);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this); 
                                    builder.setTitle(R.string.confirm); 
                                    builder.setMessage(R.string.out_of_region); 
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            setMarkerVisible(false);
                                            stopLocation();
                                            MapActivity.this.getHandler().removeCallbacks(mLocationProgressRunner);
                            
                                        } 
                                    });
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {                        
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            setMarkerVisible(false);
                                            stopLocation();
                                            MapActivity.this.getHandler().removeCallbacks(mLocationProgressRunner);
                            
                                        }
                                    });
                                    builder.create().show();
                                    return;
                                }
                                // getLastKnownLocation can return the same fix on every poll.
                                // Comparing its timestamp keeps the map from re-centring every
                                // 2000 ms on an unchanged position.
                                if (location.getTime() != mLastGetLocationTime) {
                                    changedLocation(location);
                                    mLastGetLocationTime = location.getTime();
                                }
                                // Probe points are stored on every poll that returns a fix,
                                // including repeats of the same fix.
                                if (mProbeData != null) {
                                    // プロットデータ(度秒値)受け渡しProbeDataクラスのメソッドコール
                                    int[] pos = convertPosition(location);
                                    mProbeData.storeData(pos[0], pos[1]);
                                }
                                getHandler().postDelayed(mLocationChangeChecker, LOCATION_CHECK_MARGIN_TIME);
                            }
                        });
                    }
                });
                thread.start();
                return;
            }

            // Reposts itself every LOCATION_CHECK_MARGIN_TIME (2000 ms), after the judgement when
            // there is a location, until stopLocation removes it or the out-of-region branch
            // returns early.
            getHandler().postDelayed(this, LOCATION_CHECK_MARGIN_TIME);
            printInfo("debug", "called mLocationChangeChecker");
        }
    };
    
    /** 日本測地系経緯度→ZDC内部の座標へ変換
     * @param location
     * @return 0:latitude 1:longitude
     */
    private int[] convertPosition(Location location) {
        Location tokyoLoction = LocationLib.convertWGS84ToTokyo(
                location.getLatitude(), location.getLongitude());
        int[] pos = new int[] { LocationLib.convertLat(tokyoLoction.getLatitude()),
                LocationLib.convertLon(tokyoLoction.getLongitude()) };
        return pos;
    }
    
    protected void ToastShow(int res_id, int duration)
    {
        ToastShow(getResources().getString(res_id), duration);
    }

    /**
     * Toastを表示する<br> 同一メッセージは２秒以内に連続表示しない<br>
     *
     * @param msg 表示文字列
     * @param duration 表示時間
     */
    protected void ToastShow(String msg, int duration)
    {
        long currentTime = System.currentTimeMillis();
        
        if (currentTime - mLastShowToastTime > SHOW_TOAST_MARGIN_TIME ||
                !mLastShowToastMsg.equals(msg)) {
            mLastShowToastMsg = msg;
            mLastShowToastTime = currentTime;
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), msg, duration).show();
                }
            });
        }
    }

    /**
     * Toastを表示位置指定で表示する<br> 同一メッセージは２秒以内に連続表示しない<br>
     * 
     * @param res_id 表示文字列リソースID
     * @param duration 表示時間
     */
    protected void ToastShow(int res_id, int duration, int gravity, int ofsX, int ofsY)
    {
        ToastShow(getResources().getString(res_id), duration, gravity, ofsX, ofsY);
    }

    /**
     * Toastを表示位置指定で表示する<br> 同一メッセージは２秒以内に連続表示しない<br>
     * 
     * @param msg 表示文字列
     * @param duration 表示時間
     */
    protected void ToastShow(final String msg, final int duration, final int gravity, final int ofsX, final int ofsY)
    {
        long currentTime = System.currentTimeMillis();
        
        if (currentTime - mLastShowGravityToastTime > SHOW_TOAST_MARGIN_TIME ||
                !mLastShowGravityToastMsg.equals(msg)) {
            mLastShowGravityToastMsg = msg;
            mLastShowGravityToastTime = currentTime;
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
                    
                    toast.setGravity(gravity, ofsX, ofsY);
                    toast.show();
                }
            });
        }
    }
    
    /**
     * The handler is created with the activity. Pollers, progress ticks and delayed re-evaluations
     * are all posted to it, and stopLocation removes them from it.
     */
    protected Handler getHandler()
    {
        return mHandler;
    }

    /**
     * 位置測位タイムアウト時のイベント処理<br> 子クラスでオーバライド可能
     */
    protected void onLocationTimeOut() {
    }
    
    /**
     * Detaches a view from its ViewGroup parent, which a view needs before it can be added
     * elsewhere; a null view or a non-ViewGroup parent is skipped.
     */
    protected final void removeParent(View view)
    {
        if (view != null) {
            ViewParent p = view.getParent();
            if (p != null && p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(view);
            }
        }
    }

    /**
     * Subclass hooks. This class calls requestCluster(false) after zooms, touch-ups and surface
     * setup, requestSearchPoi when the view has moved or rescaled enough, and the two mode checks
     * to pick visibility rules.
     */
    protected abstract EndType getSettingEndType();

    protected abstract void requestCluster(boolean request);

    protected abstract void requestSearchPoi();

    protected abstract boolean isActiveLocSelect();

    protected abstract boolean isSwitchLayerSelected();

    protected abstract void setUpBlankGallery();

    protected abstract void setVisibleSearchEditText(boolean visible);

    /**
     * 画面のPOIが選択ジャンルにより表示・非表示になるようにフラグを設定<br>
     * リクエスト済みPoiは常に表示
     */
    protected void dispPoisEvalGenre()
    {
        // Genre settings are reloaded first so the loop uses the current choice. Requested pins
        // always stay visible; other pins follow their genre and favourite state.
        mPoiGenre.loadSetting();
        synchronized (mPois) {
            for (KankoPoiView poi : mPois) {
                if (poi.isRequested()) {
                    poi.setVisibility(View.VISIBLE);
                }
                else {
                    poi.setVisibility(mPoiGenre.getVisible(poi.getGenreCode(),
                            poi.isFavorite()) ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
        mMapView.requestRender();
    }

    protected void dispMarkerPoisEvalGenre()
    {
        // Runs only in layer-switch mode. Marker POIs are never treated as favourites here.
        if (isSwitchLayerSelected()) {
            mPoiGenre.loadSetting();

            synchronized (mMarkerPois) {
                for (MarkerPoi poi : mMarkerPois) {
                    poi.setVisibility(mPoiGenre.getVisible(poi.getGenreCode(), false) ?
                        View.VISIBLE : View.INVISIBLE);
                }
            }

            mMapView.requestRender();
        }
    }

    /**
     * Requested pins are skipped, so hiding everything still leaves the pins this screen was
     * opened for.
     */
    protected void setDispPoisExceptRequested(boolean disp)
    {
        synchronized (mPois) {
            for (KankoPoiView poi : mPois) {
                if (poi.isRequested()) {
                    continue;
                }
                poi.setVisibility(disp ? View.VISIBLE : View.INVISIBLE);
            }
        }
        mMapView.requestRender();
    }

    /**
     * Returns null unless the item's information is a Resort. A pin of type 8 takes the shared
     * shooting-spot id and keeps the resort id as its relative id. A null coordinate leaves the
     * position unset. evalPinType runs last, after the pin kind is known.
     */
    protected KankoPoiView createPoi(PhotoAndSubject data) {
        KankoPoiView poi = null;

        if (data != null && data.getInformation() instanceof Resort) {
            Resort resort = (Resort) data.getInformation();
            poi = new KankoPoiView(getApplicationContext());
            {
                poi.setPoiId(resort.getId());
                poi.setName(resort.getName());
                poi.setContDivision(resort.getContentDivision() != null ? resort.getContentDivision() : "");
                poi.setGenreCode(resort.getGenreId());
                poi.setGenreCategory(resort.getGenreName());
                poi.setCollectionId(resort.getCollectionId());
                poi.setCollRepFlg(resort.isCollectionRepPoi() ? 1 : 0);
                poi.setCollectionFlg(resort.isCollection() ? 1 : 0);
                poi.setCheckedIn(resort.isChecked());
                poi.setZipCode(resort.getZipCode());
                poi.setAddress(resort.getAddress());
                poi.setPhoto(data.getPhoto());
                poi.setStayTime(resort.getStayTime());
                poi.setPinKind(resort.getPinType());

                // ピン種別8：撮影地点
                if(resort.getPinType()==8){
                    poi.setPoiId("KankoShootingSpotId");
                    poi.setRelativePoiId(resort.getId());
                    poi.setRelativeContDivision(resort.getContentDivision());
                }
                
                Coordinate coord = resort.getCoordinate();
                if (coord != null) {
                    poi.setPosition(coord.getLon(), coord.getLat());
                }
                poi.setShowName(loadPoiNameVisible());
                poi.setOnTouchListener(this);
                poi.setVisibility(View.VISIBLE);
                
                poi.evalPinType();
            }
        }

        return poi;
    }

    /**
     * Returns null unless the photo is a ModernPhoto with a coordinate. The name is set before the
     * coordinate check, and that pin is dropped when the coordinate is missing. The stay time is
     * turned into a String to fit the pin's setter.
     */
    private KankoPoiView createPhotoPoi(Photo arg_photo, String relative_id, String relative_contedivision) {
        KankoPoiView poi = null;
        if (arg_photo != null && arg_photo instanceof ModernPhoto) {
            ModernPhoto photo = (ModernPhoto)arg_photo;
            poi = new KankoPoiView(getApplicationContext());
            {
                poi.setName(photo.getName());
                Coordinate coord = photo.getCoordinate();
                if (coord == null) {
                    poi = null;
                } else {
                    poi.setPoiId("KankoShootingSpotId");
                    poi.setRelativePoiId(relative_id);
                    poi.setRelativeContDivision(relative_contedivision);
                    poi.setPosition(coord.getLon(), coord.getLat());
                    poi.setShowName(loadPoiNameVisible());
                    poi.setOnTouchListener(this);
                    poi.setVisibility(View.VISIBLE);
                    poi.setPhoto(arg_photo);
                    poi.setStayTime(String.valueOf(photo.getStayTime()));
                    poi.setPinType(PinType.SHOT);
                    poi.setPinKind(8);
                }
            }
        }
        return poi;
    }

    /**
     * ソフトキーボードを閉じるアクション処理
     * 
     * @param windowToken
     */
    protected void closeSoftKeyBoard(IBinder windowToken) {
        // A null token does nothing, so callers can pass a view's token without checking it first.
        if (windowToken != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(windowToken, 0);
            printInfo("close soft keyboard.");
        }
    }

    /**
     * 前回POIリクエスト時から変化の差分が大きい場合にPOI検索処理.画面が移動した場合のPOIアップデート処理関連
     */
    protected void requestPoiEvalDistance() {
        // Searches only in layer-switch mode and only when RequestParam reports that the map has
        // moved far enough.
        if (isSwitchLayerSelected() && mRequestParam.checkDistance(mMapView)) {
            requestSearchPoi();
        }
    }
    
    /**
     * 前回POIリクエスト時からScaleに変化がある場合にPOI検索処理.画面縮小／拡大時のPOIアップデート処理関連
     */
    protected void requestPoiEvalScale() {
        // Compares the requested scale with the map's current level, so repeated calls at one
        // level do not search again until RequestParam's scale changes.
        if (isSwitchLayerSelected()) {
            ZdcTarget center = mMapView.getMapCenter();
            if (mRequestParam.mScale != center.mScale) {
                requestSearchPoi();
            }
        }
    }
    
    /**
     * 前回POIリクエスト時からScaleに変化がある場合、及び画面移動の差分が大きい場合にPOI検索処理
     * @return リクエストした場合true
     */
    protected boolean requestPoiEvalDistanceAndScale() {
        // Combines the two checks above, and the return value tells the caller whether a search
        // was started.
        boolean rtc = false;
        
        if (isSwitchLayerSelected()) {
            ZdcTarget center = mMapView.getMapCenter();
            if (mRequestParam.mScale != center.mScale ||
                    mRequestParam.checkDistance(mMapView)) {
                requestSearchPoi();
                rtc = true;
            }
        }
        
        return rtc;
    }

    /**
     * Null-tolerant cast: returns null when the item or its information is null or not a Resort.
     */
    protected Resort getResort(PhotoAndSubject photoSub) {
        Resort resort = null;
        if (photoSub != null) {
            Kanko kanko = photoSub.getInformation();
            if (kanko != null && kanko instanceof Resort) {
                resort = (Resort) kanko;
            }
        }
        
        return resort;
    }

    protected List<PhotoAndSubject> getPhotoAndSubjectlist()
    {
        return mPhotoAndSubjectlist;
    }

    /**
     * 指定座標へ移動しつつ指定Scaleへズームする
     * @param lon 経度情報
     * @param lat 緯度情報
     * @param scale 地図のScaleレベル情報
     */
    protected void poiZoomInAndTrans(int lon, int lat, int scale)
    {
        // Starts from the current scale and pixel scale and animates to the given level while
        // moving to the given lon/lat.
        ZdcTarget center = mMapView.getMapCenter();

        mMapView.zoomInAndTrans(lon, lat, center.mScale, center.mPixelScale, scale);
    }

    /**
     * 指定したIDのPoiを取得する
     * @param id POI ID
     * @return 該当POI、無ければnull
     */
    protected KankoPoiView getPoiById(String id) {
        // Linear scan under the list lock that returns the first match. A null id matches nothing,
        // since equals with a null argument is false.
        synchronized (mPois) {
            if (!mPois.isEmpty()) {
                for (KankoPoiView poi : mPois) {
                    if (poi.getPoiId().equals(id)) {
                        return poi;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * 位置測位マーカーの設定 <br>呼び出し元からの座標情報を元にマーカーを設定する
     */
    private void setLocationMarker()
    {
        Intent intent = getIntent();
        int markerVisibility = View.GONE;
        
        if (intent.getBooleanExtra(PARAMS_CENTER_MARKER, false)) {
            markerVisibility = View.VISIBLE;
        }
        
        Coordinate poiPos = new Coordinate();
        poiPos.setId("LOCATION_MARKER");
        poiPos.setLat(mDefaultLat);
        poiPos.setLon(mDefaultLon);

        if (mLocationMarker == null) {
            mLocationMarker = new MarkerPoiLocationView(this);
            
            mLocationMarker.setCoordinate(poiPos);
            mLocationMarker.setVisibility(markerVisibility);
            mMapView.addTopPoi(mLocationMarker);
        }
        else {
            mLocationMarker.setCoordinate(poiPos);
            mLocationMarker.setVisibility(markerVisibility);
        }
        
        printInfo("debug", "set mLocationMarker");
    }
    
    /**
     * Edits the marker's own coordinate object and then sets it back so the marker takes the new
     * position.
     */
    private void moveLocationMarker(int[] pos) {
        if (mLocationMarker != null) {
            Coordinate poiLatLon = mLocationMarker.getCoordinate();
            poiLatLon.setLat(pos[0]);
            poiLatLon.setLon(pos[1]);
            mLocationMarker.setCoordinate(poiLatLon);
        }
    }
    
    /**
     * In location-select mode, station and airport pins show only for the STATION end type and all
     * other pins show only otherwise. Layer-switch mode uses genre settings, and any other mode
     * hides the pin.
     */
    protected void setPoiVisible(KankoPoiView poi) {
        if (isActiveLocSelect()) {
            EndType type = getSettingEndType();
            if (poi.isStationOrAirport()) {
                poi.setVisibility(type == EndType.STATION ? View.VISIBLE : View.INVISIBLE);
            }
            else {
                poi.setVisibility(type != EndType.STATION ? View.VISIBLE : View.INVISIBLE);
            }
        }
        else if (isSwitchLayerSelected()) {
            poi.setVisibility(mPoiGenre.getVisible(poi.getGenreCode(),
                    poi.isFavorite()) ? View.VISIBLE : View.INVISIBLE);
        } else {
            poi.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Called from init before initMap, so the map opens at the scale saved by the last onPause. A
     * value that was never saved keeps the current default.
     */
    private void loadMapScaleZoom() {
        KankoPreferences kp = new KankoPreferences(this);
        mDefaultScale = kp.getInt(KankoPreferences.PreferenceKey.MAP_SCALE, mDefaultScale);
        mDefaultPixelScale = kp.getFloat(KankoPreferences.PreferenceKey.MAP_PIXELSCALE, mDefaultPixelScale);
    }
    
    /**
     * Reads the map target rather than the centre, so the stored pixel scale captures a zoom level
     * between steps.
     */
    private void saveMapScaleZoom() {
        ZdcTarget target = mMapView.getTarget();
        int scale = target.mScale;
        float pixelScale = target.mPixelScale;

        KankoPreferences kp = new KankoPreferences(this);
        kp.startEdit();
        kp.putInt(KankoPreferences.PreferenceKey.MAP_SCALE, scale);
        kp.putFloat(KankoPreferences.PreferenceKey.MAP_PIXELSCALE, pixelScale);
        kp.commitEdit();
    }
    
    /**
     * Pin labels show by default when the preference was never saved.
     */
    protected boolean loadPoiNameVisible() {
        KankoPreferences kp = new KankoPreferences(this);
        return kp.getBoolean(KankoPreferences.PreferenceKey.MAP_POI_NAME_VISIBLE, true);
    }
    
    /**
     * マーカーPoiの表示状態を設定
     * 
     * @param stat true:表示
     */
    protected void setMarkerVisible(boolean stat) {
        // Uses INVISIBLE, while setLocationMarkerVisible uses GONE for the location marker.
        synchronized (mMarkerPois) {
            for (MarkerPoi marker : mMarkerPois) {
                marker.setVisibility(stat ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
    
    /**
     * リクエスト済みPoi及び経路Poi(旅程Poi)を除くPoiを削除
     */
    protected void clearPoisWithOutBaseAndRoutePoint() {
        // The highlight is cleared first, since a removed pin could be the highlighted one.
        // Removal uses the iterator under the list lock, which a synchronized list needs while it
        // is being iterated. Requested and tour pins stay.
        mMapView.clearPoiHighlight();
        synchronized (mPois) {
            for (Iterator<KankoPoiView> it = mPois.iterator();it.hasNext();) {
                KankoPoiView poi = it.next();
                if (poi.isRequested() || poi.isTourPoint()) {
                    dbgPrintPoi("survived : ", poi);
                }
                else {
                    mMapView.clearPoi(poi);
                    it.remove();
                    
                    dbgPrintPoi("Delete : ", poi);
                }
            }
        }
    }

    /**
     * Poiを全て削除(クラスタ以外)
     */
    protected void clearPois() {
        // Clears only the KankoPoi category on the map. Marker POIs and clusters stay.
        synchronized (mPois) {
            mPois.clear();
        }
        EnumSet<DeleteType> set = EnumSet.noneOf(DeleteType.class);
        set.add(DeleteType.KankoPoi);
        
        mMapView.clearPoi(set);
    }
    
    /**
     * MarkerPoiを削除
     */
    protected void clearMakerPoi() {
        // Markers are hidden before the list is cleared, and the map then drops the MarkerPoi
        // category.
        setMarkerVisible(false);
        synchronized (mMarkerPois) {
            mMarkerPois.clear();
        }
        EnumSet<DeleteType> set = EnumSet.noneOf(DeleteType.class);
        set.add(DeleteType.MarkerPoi);
        
        mMapView.clearPoi(set);
    }

    /**
     * 指定したPoIが既に存在するかどうかチェック
     */
    protected boolean checkExistPoi(KankoPoiView poi) {
        // Compares pins with checkIdentity rather than by id, so two pins that share the
        // shooting-spot id need not match.
        for (KankoPoiView p : mPois) {
            if (p.checkIdentity(poi)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 位置測位マーカー表示状態を設定
     */
    protected void setLocationMarkerVisible(boolean stat)
    {
        if (mLocationMarker != null) {
            mLocationMarker.setVisibility(stat ? View.VISIBLE : View.GONE);
            
            printInfo("debug", "位置測位マーカー " + stat);
        }
    }

    /**
     * マップセンターを位置測位マーカーに設定する
     */
    protected void setCenterLocationMarker() {
        // movePoiToCenter ignores a null marker, so this is harmless before setLocationMarker has
        // run.
        movePoiToCenter(mLocationMarker);
    }
    
    /**
     * <li>処理中を識別する為の、処理中メッセージの表示処理
     */
    protected void startSearchingNotice()
    {
        // The running flag keeps a second start from posting the blink runnable twice; the view is
        // shown on the UI thread.
        if (!mSearchingAnime.isRunning()) {
            mSearchingAnime.setUp();
            mHandler.post(mSearchingAnime);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSearchingMsg != null) {
                        mSearchingMsg.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        printInfo("debug", "start Searching Notice ");
    }

    /**
     * <li>処理中を識別する為の、処理中メッセージの表示中止処理
     */
    protected void stopSearchingNotice()
    {
        // Callbacks are removed before the hide runs, so no blink tick runs after the view is
        // hidden.
        if (mSearchingAnime.isRunning()) {
            mSearchingAnime.stop();
            mHandler.removeCallbacks(mSearchingAnime);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSearchingMsg != null) {
                        mSearchingMsg.setVisibility(View.GONE);
                    }
                }
            });
        }
        printInfo("debug", "stop Searching Notice");
    }
    
    /**
     * スレッド処理にてお気に入りイメージ表示処理
     */
    protected void checkPoiFavorite() {
        // The check runs on a worker thread, and other code that locks mPois waits until the loop
        // ends. An empty list starts no thread.
        if (!mPois.isEmpty()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mPois) {
                        for (KankoPoiView poi : mPois) {
                            poi.checkIsFavorite();
                        }
                    }
                }
            });
            thread.setName(THREAD_NAME_CHECK_POI_FAVORITE);
            thread.start();
        }
    }
    
    /**
     * スレッド処理にてアイコンイメージ表示処理
     */
    protected void checkPoiPin3D() {
        // Re-runs the pin image loaders on a worker thread, for example after the network comes
        // back, and holds the mPois lock for the whole loop.
        if (!mPois.isEmpty()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mPois) {
                        for (KankoPoiView poi : mPois) {
                            poi.startLoaderForPin3D(getApplicationContext());
                        }
                    }
                }
            });
            thread.setName(THREAD_NAME_CHECK_PIN_3D);
            thread.start();
        }
    }
    
    /**
     * 指定したPOIの座標を画面中央に移動させる
     * 
     * @param poi
     *            移動対象のPOI
     */
    protected void movePoiToCenter(PoiView poi)
    {
        // Passes the target's mY then mX to setCenter, in the same order that changedLocation
        // passes latitude then longitude.
        if (poi != null) {
            ZdcTarget target = poi.getPosition();
            if (target != null) {
                mMapView.setCenter(target.mY, target.mX);
            }
        }
    }

    /**
     * False before the dialog is first created.
     */
    protected boolean isShowingLocationProgress() {
        return mLocationProgressDlg != null && mLocationProgressDlg.isShowing();
    }
    
    // ルート描画フラグチェック
    public boolean isDrawingRoute() {
        return mFromTourResult || mCreatedTourPlan;
    }
    
    protected void onNetworkConnected(Context context, Intent intent) {
        // インターネットに接続された場合：地図を描画しなおす
        if (mMapView.hasZdcMapInitialized()) {
            mMapView.translate(mMapView.getTarget());
        }
        
        checkPoiPin3D();
    }
    
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Failover broadcasts are ignored, and only a connected network triggers the reload.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo.isConnected()) {
                    onNetworkConnected(context, intent);
                }
            }
        }
    };

    /**
     * ロケーション測位のプログレスダイアログ
     */
    private static class LocationProgressDialog extends AlertDialog
    {
        /**
         * The bar runs from 0 to MAX, and LIMIT equals MAX so that setProgress is capped at the
         * end.
         */
        public static final int MAX = 100000;
        public static final int ACCEL = 90;
        
        public static final int LIMIT = (MAX + 0);              // 100000
        
        private ProgressBar mProgressBar;

        public LocationProgressDialog(Context context)
        {
            super(context);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.map_location_progress_dialog, null);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            mProgressBar.setMax(MAX);

            setView(view, 0, 0, 0, 0);
        }

        public int getProgress()
        {
            return mProgressBar.getProgress();
        }

        public void setProgress(int value)
        {
            mProgressBar.setProgress(value);
        }
    }

    // 位置測位のプログレスメーター用
    private Runnable mLocationProgressRunner = new Runnable() {
        // Adds 90 every 50 ms until it reaches 100000, so the bar fills in ceil(100000/90) = 1112
        // ticks, about 55.6 s. It stops early when the dialog is no longer showing.
        public void run() {
            if (isShowingLocationProgress()) {
                int progress = mLocationProgressDlg.getProgress() + LocationProgressDialog.ACCEL;

                mLocationProgressDlg.setProgress(Math.min(progress, LocationProgressDialog.LIMIT));
                
                if (progress < LocationProgressDialog.MAX) {
                    mHandler.postDelayed(this, 50L);
                }
            }
        }
    };

    // 処理中メッセージの点滅アニメーション
    private class SearchingAnim implements Runnable {
        private int mDegree = 0;
        private boolean mIsRunning = false;
        
        public boolean isRunning() {
            return mIsRunning;
        }
        
        public void setUp() {
            mDegree = 0;
            mIsRunning = true;
        }
        
        public void stop() {
            mIsRunning = false;
        }
        
        /**
         * Advances 2 degrees per tick of at least 10 ms, and alpha is |sin| * 240 + 15, from 15 to
         * 255. For example 0° gives 15, 30° gives 135 and 90° gives 255, so one bright-dim cycle
         * spans 90 ticks. It reposts itself until stopped or the activity finishes.
         */
        @Override
        public void run() {
            if (mSearchingMsg != null) {
                mDegree += 2;
                
                if (mDegree >= 360) {
                    mDegree -= 360;
                }
                
                int alpha = (int)(Math.abs(Math.sin(Math.toRadians(mDegree))) * 240.0) + 15;
                mSearchingMsg.setAlpha(alpha);
                mSearchingMsg.invalidate();
            }
            
            if (!isFinishing() && mIsRunning) {
                mHandler.postDelayed(this, SEARCHING_ANIM_TICK_MARGIN);
            }
        }
    }
    
    /**
     * Empty body, so the debug calls throughout this class print nothing.
     */
    public static void printInfo(String msg)
    {
    }

    public static void printInfo(String tag, String msg)
    {
    }
    
    /**
     * Poi内容のデバッグ表示
     */
    protected void dbgPrintPoi(KankoPoiView poi) {
        dbgPrintPoi("", poi);
    }
    
    protected void dbgPrintPoi(String msg, KankoPoiView poi) {
        dbgPrintPoi("poi_info", msg, poi);
    }
    
    /**
     * The other dbgPrintPoi overloads end here, and this body is empty.
     */
    protected void dbgPrintPoi(String tag, String msg, KankoPoiView poi) {
    }

    /**
     * 経由地(終端、中間地)タイプ
     */
    protected enum EndType {
        INVALID, STATION, CURR_PLACE, ON_THE_MAP, FROM_SPOT, LAST_SEL_SPOT
    }

    /**
     * Offers the system location settings when the needed provider is disabled. Either button
     * closes the dialog, and positioning is not restarted from here.
     */
    private class LocationChangeConfirmDialog extends KankoDialog {
        private Button mBtnSetting;
        private Button mBtnCancel;
        
        private Activity mActivity;
        
        public LocationChangeConfirmDialog(Activity activity) {
            super(activity);
            
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.map_confirm_location_setting_dialog);
            
            mActivity = activity;
            
            mBtnSetting = (Button)findViewById(R.id.btn_setting);
            mBtnCancel = (Button)findViewById(R.id.btn_cancel);
            
            mBtnSetting.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    
                    dismiss();
                }
            });
            
            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
