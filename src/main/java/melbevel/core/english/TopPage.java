/*
 * Runs the top screen, which shows a photo slideshow and one featured collection. It reads the
 * photo and collection lists from a cached JSON file and downloads images through the shared app
 * downloader. It keeps the shown photo and the collection images in private files and preferences,
 * so they can be shown again on the next start or when the JSON cannot be read. onResume loads the
 * JSON and starts a timer that swaps in each downloaded photo, and onPause cancels that work and
 * saves the photo before recycling the bitmaps. Taps pass through one click listener, guarded by
 * isNextShowing, to dispatchTouchEvent, which opens the chosen screen or the map.
 */
package melbevel.core.english;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.app.KankoApp;
import melbevel.core.english.check.Check;
import melbevel.core.english.collection.CollectionInfo;
import melbevel.core.english.collection.CollectionListPrefs;
import melbevel.core.english.location.IareaLocation;
import melbevel.core.english.location.KankoLocation;
import melbevel.core.english.location.KankoLocationListener;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.map.util.LocationLib;
import melbevel.core.english.model.Collection;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.SystemUtil;
import melbevel.core.english.mypage.MyPage;
import melbevel.core.english.photo.PhotoActivity;
import melbevel.core.english.search.Search;
import melbevel.core.english.util.Downloader;
import melbevel.core.english.util.ImageDownloader;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.RawDataDownloader;
import melbevel.core.english.util.jsonconverter.FirstContactJSONConverter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.KankoDialog;
import melbevel.core.english.widget.TransparentCenterProgressDialog;

public class TopPage extends KankoActivity implements AnnounceDialog.AnnounceListener {

    /**
     * Intent extra holding a view id. In onResume the tap for that id is replayed through
     * dispatchTouchEvent, and the extra is removed so the replay happens only once.
     */
    public static final String TAPPED_ID_FOR_REAUTH = "tapped_id_for_reauth";

    /**
     * Private file read by loadJsonData. The name has no format specifier, so
     * String.format(TOPPAGE_JSON_FILE, 0) returns it unchanged.
     */
    public static final String TOPPAGE_JSON_FILE    = "toppage_json.txt";
    /**
     * Name pattern for the cached slideshow photo. Only index 0 is ever used, giving
     * "top_photo_image0.bin", which holds the raw downloaded bytes written by saveDispPhoto.
     */
    private static final String PHOTO_FILE          = "top_photo_image%1$d.bin";
    
    /**
     * Cached collection picture and its text image, written as PNG by updateCollectionImg and read
     * back by showCollectionImage. Both use index 0.
     */
    private static final String COLLECTION_FILE      = "top_collection_image%1$d.bin";
    private static final String COLLECTION_TEXT_FILE = "top_collection_text_image%1$d.bin";
    /**
     * Preference file holding the keys photo_name, photo_id and collection_id.
     */
    private static final String TOP_PAGE_PREF_FILE   = "top_pref_info";

    /**
     * Timer period in milliseconds between slideshow ticks.
     */
    private static final int PHOTO_INTERVAL         = 5000;
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int FIRST_CONTACT_ERROR    = 0;
    private static final int NETWORK_LOCATION_ERROR = 1;

    protected static final int DIALOG_CONFIRM_LOCATION_SETTING = 3;
    /**
     * Timeout passed to KankoLocation.startLocation: 1000 * 60 = 60000 ms.
     */
    private static final int GPS_LOCATION_TIMEOUT = 1000 * 60;

    /**
     * Fixed width that getCollectionWidth returns when getDisplayStatus gives -100.
     */
    private final int COLLECTION_WIDTH_854x480 = 400;
    private final int SEPARATE_LINE_ALPHA = 70;
    /**
     * Status bar heights subtracted from the screen height in initView. For example, an hdpi
     * screen 800 high gives mDisplayHeight 752.
     */
    private final int NOTIFICATION_HEIGHT_HDPI = 48;
    private final int NOTIFICATION_HEIGHT_MDPI = 32;
    private final int NOTIFICATION_HEIGHT_LDPI = 24;

    private final KankoLocation mLocator = KankoLocation.getInstance();

    private Context mContext = this;

    private ImageView mSearchButton;
    private ImageView mCheckInButton;
    private Button mCollectionListButton;
    private ImageView mMapActivityButton;
    private ImageView mMyPageButton;


    private Downloader mDownloader;

    private Downloader.Loader mPhotoDownloader;
    private ImageDownloader mCollectionDownloader;
    private ImageDownloader mCollectionTextDownloader;

    /**
     * While this is true, the map button opens the map at the two default coordinates below
     * instead of measuring a location. They are passed unchanged to execNearSpot.
     */
    private boolean mNearSpotDefault    = true;
    private int mNearSpotDefaultLat     = 128440301;
    private int mNearSpotDefaultLon     = 503173140;
    
    private KankoCgi mCgi;

    private TextView mPhotoTitleView;
    private ImageView mPhotoView;
    private ImageView mSubPhotoView;
    private ImageView mCollectionView;
    private ImageView mCollectionTextView;
    private ProgressBar mPhotoLoading;
    private ProgressBar mCollectionLoading;

    private String mCurrentPhotoId = "";
    private String mCurrentPhotoName = "";
 
    private List<Photo> mPhotoList;
    private List<Collection> mCollectionList;
    /**
     * Lock object for the temporary collection bitmaps and the collection cache files. Download
     * callbacks and the UI thread both touch them.
     */
    private Boolean mCollectionFileAccess = new Boolean(true);

    /**
     * Index in mPhotoList of the photo being downloaded to show next. PhotoAnimation advances it
     * only after a swap.
     */
    private Integer mPhotoNo = 0;
    /**
     * Guards mNextPhoto, mNextPhotoData and mNextPhotLoaded, which the download callback fills,
     * and mCurrentPhoto while showPhotoImage reads the cache.
     */
    private final Object mPhotoLock = new Object();
    /**
     * Replaced in startPhotoAnimation, because a Timer that has been cancelled cannot schedule
     * again.
     */
    private Timer mTimer = new Timer();
    private boolean mStartPhotoAnimation = false;
    /**
     * True from a successful photo decode until the next timer tick consumes it. It tells the tick
     * whether mNextPhoto is ready.
     */
    private boolean mNextPhotLoaded = false;
    /**
     * Tap guard. It is set by the click listener and cleared when the screen resumes or a location
     * attempt fails, so a second tap is ignored while the first is in progress.
     */
    private boolean isNextShowing = false;
    private TopPhotoEffectView mPhotoImageEffect;
    private TopCollectionEffectView mCollectionImageEffect;

    /**
     * Size of the last collection bitmap shown, used by getCollectionWidth and
     * getCollectionImageHeight.
     */
    private int mCollectionImageWidth;
    private int mCollectionImageHeight;

    /**
     * Screen height minus the status bar height for the density. The -300 case of
     * getCollectionWidth uses it.
     */
    private int mDisplayHeight;
    private int mScreenHeight;
    private int mScreenWidth;
    
    /**
     * mPrevPhoto is still drawn by the sub view behind the animating main view, so it is recycled
     * only in clearImage. mCurrentPhotoData holds the raw bytes of the shown photo, which onPause
     * saves to the cache file.
     */
    private Bitmap mPrevPhoto;
    private Bitmap mCurrentPhoto;
    private Bitmap mNextPhoto;
    private byte[] mCurrentPhotoData;
    private byte[] mNextPhotoData;
    /**
     * Each collection image is held here until both downloads have finished, so the pair is saved
     * together.
     */
    private Bitmap mTmpCollectionImg;
    private Bitmap mTmpCollectionTextImg;
    private TransparentCenterProgressDialog transDlg;

    /**
     * Sets the theme, builds the layout and views, and remembers any announcement URL. Data
     * loading waits for onResume.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtil sysUtil = new SystemUtil(this);
        // App type 10 selects another theme. setTheme must run before setContentView to take
        // effect.
        if (sysUtil.getAppType() == 10) {
            setTheme(R.style.CustomBlackActionBarIcon);
        }

        setContentView(R.layout.top_page);

        // Shared download queue from the application. Every request on this screen is added to it.
        mDownloader = KankoApp.getDownloader();

        initView();

        // アナウンス受信: TopPageからのみ
        Intent intent = getIntent();
        // The announcement URL is only stored here. onResume shows the dialog once it knows the
        // JSON loaded.
        if (intent.hasExtra(ANNOUNCE_URL)) {
            mAnnounceUrl = intent.getStringExtra(ANNOUNCE_URL);
        }

    }

    /**
     * Creates a new cancelable progress dialog on each call and keeps only the latest reference.
     */
    private void showProgressDialog() {
        transDlg = new TransparentCenterProgressDialog(this);
        transDlg.setCancelable(true);
        transDlg.show();
    }

    /**
     * Dismisses only when the dialog is showing, and clears the reference so later calls do
     * nothing.
     */
    private void dimissProgressDialog() {
        if (transDlg != null && transDlg.isShowing()) {
            transDlg.dismiss();
            transDlg = null;
        }
    }

    /**
     * Looks up every view and attaches the shared click listener. onConfigurationChanged calls it
     * again after re-inflating the layout, so every view field must be assigned here and nowhere
     * else.
     */
    private void initView() {

        mMyPageButton = (ImageView)findViewById(R.id.my_page_button);
        mMyPageButton.setOnClickListener(mButtonListener);

        mSearchButton = (ImageView)findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(mButtonListener);

        mMapActivityButton = (ImageView)findViewById(R.id.map_button);
        mMapActivityButton.setOnClickListener(mButtonListener);

        mCheckInButton = (ImageView)findViewById(R.id.checkin_button);
        mCheckInButton.setOnClickListener(mButtonListener);

        mCollectionListButton = (Button)findViewById(R.id.all_guide_button);
        mCollectionListButton.setOnClickListener(mButtonListener);

        mPhotoTitleView = (TextView)findViewById(R.id.photo_title);
        mPhotoView = (ImageView)findViewById(R.id.photo_image_main);
        mSubPhotoView = (ImageView)findViewById(R.id.photo_image_sub);

        mCollectionView = (ImageView)findViewById(R.id.top_collection);
        mCollectionTextView = (ImageView)findViewById(R.id.top_collection_text);

        mPhotoLoading = (ProgressBar)findViewById(R.id.top_photo_loading);
        mCollectionLoading = (ProgressBar)findViewById(R.id.top_collection_loading);

        Display disp = getWindowManager().getDefaultDisplay();
        mScreenHeight = getCurrentDisplayHeight();
        mScreenWidth = getCurrentDisplayWidth();

        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        // Densities other than high, low and medium keep the full screen height.
        switch (metrics.densityDpi) {
        case DisplayMetrics.DENSITY_HIGH:
            // DisplayHeight
            mDisplayHeight = mScreenHeight - NOTIFICATION_HEIGHT_HDPI;
            break;
        case DisplayMetrics.DENSITY_LOW:
            // DisplayHeight
            mDisplayHeight = mScreenHeight - NOTIFICATION_HEIGHT_LDPI;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            // DisplayHeight
            mDisplayHeight = mScreenHeight - NOTIFICATION_HEIGHT_MDPI;
            break;
        default:
            mDisplayHeight = mScreenHeight;
            break;
        }

        // These effect views are the tap targets for the photo and the collection.
        // dispatchTouchEvent tells them apart by their ids.
        mPhotoImageEffect = (TopPhotoEffectView)findViewById(R.id.top_photo_effect);
        mPhotoImageEffect.setOnClickListener(mButtonListener);
        mCollectionImageEffect = (TopCollectionEffectView)findViewById(R.id.top_collection_effect);
        mCollectionImageEffect.setOnClickListener(mButtonListener);
    }

    /**
     * Shows the current slideshow photo. The first call after clearImage finds mCurrentPhoto null,
     * loads cached file 0 with the saved name and id, and makes mNextPhoto and mCurrentPhoto the
     * same bitmap, which clearImage allows for. Later calls reuse the bitmap in memory.
     */
    private void showPhotoImage () {
        Bitmap img;

        synchronized (mPhotoLock) {
            if (mCurrentPhoto == null) {
                img = loadBitmap(String.format(PHOTO_FILE, 0));
                mNextPhoto = img;
                mCurrentPhoto = img;
                mCurrentPhotoName = getTopPagePrefData("photo_name");
                mPhotoTitleView.setText(mCurrentPhotoName);
                mCurrentPhotoId = getTopPagePrefData("photo_id");               
            } else {
                img = mCurrentPhoto;
                mPhotoTitleView.setText(mCurrentPhotoName);
            }
        }

        // With no cache file and no photo in memory, a blank drawable is shown with an empty
        // title.
        if (img==null) {
            img = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
            mCurrentPhotoName = "";
            mPhotoTitleView.setText(mCurrentPhotoName);
        }

        if (img != null) {
            mPhotoView.setImageBitmap(img);
        }
    }

    // コレクション画像表示
    private void showCollectionImage () {

        // Loads both cached collection images under the file lock. If either one is missing, both
        // become blank, so a picture is never paired with another collection's text.
        Bitmap img, textimg;

        synchronized (mCollectionFileAccess) {
            img = loadBitmap(String.format(COLLECTION_FILE, 0));
            textimg = loadBitmap(String.format(COLLECTION_TEXT_FILE, 0));
        }
        if (img == null || textimg == null) {
            img = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
            textimg = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
        }

        // The recorded size comes from the unscaled main image, not the scaled text image.
        mCollectionImageHeight = img.getHeight();
        mCollectionImageWidth = img.getWidth();

        if (img != null && textimg != null) {
            mCollectionView.setImageBitmap(img);
            DpiFactory dpi = new DpiFactory(getBaseContext());
            Matrix  matrix = new Matrix();
            matrix.postScale(dpi.getDpiScale(), dpi.getDpiScale());

            // The text image is scaled by the DpiFactory factor. For example, a 100x40 image at
            // scale 1.5 becomes 150x60.
            Bitmap scaleTextImg = Bitmap.createBitmap(textimg, 0, 0,
                    textimg.getWidth(), textimg.getHeight(), matrix, true);
            mCollectionTextView.setImageBitmap(scaleTextImg);
        }

    }

    /**
     * The JSON must load first, because the download requests index mPhotoList and
     * mCollectionList. Cached images are then shown at once, whether or not the downloads replace
     * them later.
     */
    protected void onResume() {
        super.onResume();

        // Releases the tap guard when this screen comes back from another one.
        isNextShowing = false;
        // ローカルに保存されたjsonFileを読み込み
        if (loadJsonData() == true) {
            startPhotoAnimation();

            // サーバから写真情報とコレクション写真を取得
            requestPhotoDownload(mPhotoNo);
            requestTopImageDownload();

            // Top画面写真・コレクション写真を表示（サーバから取得したものとは限らない）
            showPhotoImage();
            showCollectionImage();

            // 写真・コレクションの読み込みアニメーションを非表示にする
            visiblePhotoLoading(false);
            visibleCollectionLoading(false);

            // A replayed tap takes precedence over the announcement. The announcement opens only
            // while mAnnounceFlg is true and no dialog has yet been created, so it appears at most
            // once.
            Intent intent = getIntent();
            if (intent.hasExtra(TAPPED_ID_FOR_REAUTH)) {
                dispatchTouchEvent(intent.getIntExtra(TAPPED_ID_FOR_REAUTH, 0));
                intent.removeExtra(TAPPED_ID_FOR_REAUTH);
            } else if(mAnnounceUrl != null && mAnnounceFlg && mAnnounceDialog ==null) {
                mAnnounceDialog = new AnnounceDialog(mContext, mAnnounceUrl, this);
                mAnnounceDialog.show();
            }
        } else {
            // Without usable JSON no timer or download starts, and only cached images or an error
            // dialog are shown.
            showJsonErrorImage();
        }
    }

    /**
     * Downloads and the timer are stopped before the bitmaps are saved and recycled. This keeps a
     * timer tick or download callback from touching bitmaps that clearImage is about to recycle.
     * onResume creates a new timer.
     */
    public void onPause() {
        super.onPause();

        // サーバ通信を切断
        cancelConnection();
        mTimer.cancel();

        // 表示している先頭の写真情報を保存
        saveDispPhoto();
        
        // Viewからイメージを剥がす
        clearImage();
        
        // Private変数を開放
        mCurrentPhotoData = null;
        mNextPhotoData = null;
    }

    /**
     * Detaches each bitmap from its view before recycling it, so no view is left drawing a
     * recycled bitmap.
     */
    private void clearImage() {

        synchronized (mCollectionFileAccess) {
            recycleImage(mTmpCollectionImg);
            mTmpCollectionImg = null;
            recycleImage(mTmpCollectionTextImg);
            mTmpCollectionTextImg = null;
        }
        
        Bitmap temp = getImageViewBitmap(mCollectionView);
        mCollectionView.setImageBitmap(null);
        recycleImage(temp);
        temp = getImageViewBitmap(mCollectionTextView);
        mCollectionTextView.setImageBitmap(null);
        recycleImage(temp);

        // The sub view holds the previous photo, copied from the main view on each tick.
        mSubPhotoView.setImageBitmap(null);
        recycleImage(mPrevPhoto);
        mPrevPhoto = null;
        mPhotoView.setImageBitmap(null);
        // プライベート変数で保持している場合があるのでそのときは破棄しない。
        if (mCurrentPhoto != null && mCurrentPhoto != mNextPhoto) {
            mCurrentPhoto.recycle();
        }
        mCurrentPhoto = null;
        recycleImage(mNextPhoto);
        mNextPhoto = null;
        
    }
    
    private static void recycleImage(Bitmap bmp) {
        if (bmp != null)
            bmp.recycle();
    }       
    /**
     * Assumes the view's drawable is a BitmapDrawable. Returns null when the view has no drawable.
     */
    private Bitmap getImageViewBitmap(ImageView view) {

        BitmapDrawable draw = (BitmapDrawable) view.getDrawable();
        return draw == null ? null : draw.getBitmap();

    }

    // スクリーンの回転時に呼ばれる
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.top_page);
        initView();

        showPhotoImage();
        showCollectionImage();
        // 画面が回転するたびにTop写真をダウンロード
        if (mPhotoList != null) {
            requestPhotoDownload(mPhotoNo);
        }

        ImageView maskview = (ImageView)findViewById(R.id.top_collection_mask);
        if (maskview.getVisibility() == View.VISIBLE ) {
            maskview.setVisibility(View.GONE);
        }
    }

    // タップ時に行きたい画面を振り分け
    private void dispatchTouchEvent(int id) {
        Intent intent;
        if (id == R.id.top_photo_effect) { // 写真のエフェクトView
            intent = new Intent(this, PhotoActivity.class);
            intent.putExtra("photo_id", mCurrentPhotoId);
            // Extras read by PhotoActivity: the id of the photo now shown, and 1 for the premium
            // flag.
            intent.putExtra("premium_flg", 1); // プレミアム

        } else if (id == R.id.top_collection_effect) { // コレクション画像のエフェクトView

            intent = new Intent(this, CollectionInfo.class);
            // After showJsonErrorImage the first collection entry holds only the saved id, which
            // is still enough for this extra.
            intent.putExtra("collection_id", mCollectionList.get(0).getId());

        } else if(id == R.id.search_button) {
            intent = new Intent(this, Search.class);

        } else if(id == R.id.my_page_button) {
            intent = new Intent(this, MyPage.class);

        } else if(id == R.id.map_button) {

            if(mNearSpotDefault) {
                execNearSpot(mNearSpotDefaultLat, mNearSpotDefaultLon);
                return;
            } else {
                callGetLocation();
                return;
            }
        } else if(id == R.id.all_guide_button) {
            intent = new Intent(this, CollectionListPrefs.class);

        } else if(id == R.id.checkin_button) {
            intent = new Intent(this, Check.class);
            
        } else if(id == R.id.menu_setting) {
            intent = new Intent(this, KankoSetting.class);

        } else if(id == R.id.menu_others) {
            intent = new Intent(this, KankoOthers.class);

        } else {
            // タップ以外でこの処理に到達した場合
            Log.e("Kanko", "Launche. Invalid Button Clicked.");
            // No screen will open, so the tap guard is released here.
            isNextShowing = false;
            return;
        }
        startActivity(intent);
    }

    // メニュー追加
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.top_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == R.id.menu_setting) {

        } else if (item.getItemId() == R.id.menu_others) {

        }

        // Each item opens a screen or the exit dialog. The method always returns true, so the
        // selection is consumed here.
        if (item.getItemId() == R.id.menu_setting) {

            Intent intent = new Intent(this, KankoSetting.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_help) {
            super.intentHelp();
        } else if (item.getItemId() == R.id.menu_others) {
            Intent intentOthers = new Intent(this, KankoOthers.class);
            startActivity(intentOthers);
        } else if (item.getItemId() == R.id.menu_exit) {
            showDialog(DIALOG_EXIT_APP); // アプリの完全終了ダイアログを出す
        }else if (item.getItemId() == R.id.menu_launcher) {
            Intent intentLauncher = new Intent(this, Launcher.class);
            startActivity(intentLauncher);
        }
        return true;
    }



    /**
     * Builds the dialogs for this screen's ids and hands all other ids, such as DIALOG_EXIT_APP,
     * to KankoActivity.
     */
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        KankoAlertDialog alertDialog = null;

        switch(id) {
        case FIRST_CONTACT_ERROR: {
            alertDialog = new KankoAlertDialog(this);
            alertDialog.setTitle(R.string.error);
            alertDialog.setMessage(R.string.boot_error);

            alertDialog.setButton
            (DialogInterface.BUTTON_POSITIVE, getString(R.string.reboot),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            intentRebootApp();
                        }
                    }
            );

            alertDialog.setButton
            (DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            intentFinishApp();
                        }
                    }
            );
            // The user cannot cancel the startup error and must choose reboot or exit.
            alertDialog.setCancelable(false);
            dialog = alertDialog;
        } break;
        case NETWORK_LOCATION_ERROR: {
            alertDialog = new KankoAlertDialog(this);
            alertDialog.setTitle(R.string.error);
            alertDialog.setMessage(R.string.positioning_error2);

            // A null listener means OK only closes the dialog.
            alertDialog.setButton
            (DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener)null);

            dialog = alertDialog;
        } break;

        case DIALOG_CONFIRM_LOCATION_SETTING: {
            LocationChangeConfirmDialog confirm = new LocationChangeConfirmDialog(this);
            dialog = confirm;
        } break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The Activity builds each dialog once and keeps it, so the message of the location
     * confirmation is reset each time it is shown, using locationType.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_CONFIRM_LOCATION_SETTING:
            LocationChangeConfirmDialog dlg = (LocationChangeConfirmDialog)dialog;
            if(TopPage.this.locationType.equals(("network"))) {
                dlg.message.setText(TopPage.this.getString(R.string.map_confirm_location_net_setting_change));
            } else {
                dlg.message.setText(TopPage.this.getString(R.string.map_confirm_location_setting_change));
            }
            break;
        }
    }

    // サーバ通信を切断するメソッド
    // 写真ページ写真表示HTTP通信
    // コレクション写真表示HTTP通信
    // Activityのライフサイクル終了時にメソッド内で呼び出す
    public void cancelConnection() {
        visiblePhotoLoading(false);
        visibleCollectionLoading(false);

        if (mCgi != null) {
            mCgi.cancel();
        }
        
        if (mPhotoDownloader != null) {
            mPhotoDownloader.cancel();
        }
        if (mCollectionDownloader != null) {
            mCollectionDownloader.cancel();
        }
        if (mCollectionTextDownloader != null) {
            mCollectionTextDownloader.cancel();
        }
    }

    /**
     * A back key press shows the exit dialog, and the event still goes on to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            showDialog(DIALOG_EXIT_APP); // アプリの完全終了ダイアログを出す
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * While loading, the photo is dimmed with a translucent black SRC_OVER filter and cannot be
     * clicked. Mode DST keeps the destination pixels, which undoes the dimming.
     */
    private void visiblePhotoLoading(boolean flg) {
        if (flg) {
            mPhotoLoading.setVisibility(View.VISIBLE);
            mPhotoView.setColorFilter(0x77000000, PorterDuff.Mode.SRC_OVER);
            mPhotoView.setClickable(false);
        } else {
            mPhotoLoading.setVisibility(View.GONE);
            mPhotoView.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.DST);
            mPhotoView.setClickable(true);
        }
    }

    /**
     * Hiding the collection spinner also hides the mask view over the collection image.
     */
    private void visibleCollectionLoading(boolean flg) {
        if (flg) {
            mCollectionLoading.setVisibility(View.VISIBLE);
            mCollectionView.setClickable(false);
            mCollectionTextView.setClickable(false);
        } else {
            mCollectionLoading.setVisibility(View.GONE);
            ImageView maskview = (ImageView)findViewById(R.id.top_collection_mask);
            maskview.setVisibility(View.GONE);

            mCollectionView.setClickable(true);
            mCollectionTextView.setClickable(true);
        }
    }

    /**
     * Cancels the old timer and schedules a new PhotoAnimation on a new Timer. The first run is
     * immediate and the next ones come every 5000 ms.
     */
    private void startPhotoAnimation() {

        mStartPhotoAnimation = true;
        mTimer.cancel();
        TimerTask animation = new PhotoAnimation();
        mTimer = new Timer();
        // 5sec.毎にタイマー実行
        mTimer.schedule(animation, 0, PHOTO_INTERVAL);
    }

    /**
     * Timer task for one slideshow tick. It runs on the timer thread and posts its work to the UI
     * thread, because it changes views.
     */
    private class PhotoAnimation extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    int photoMax = 0;
                    boolean loaded;
                    synchronized (mPhotoLock) {
                        // The flag is read under the lock, because the download callback can set
                        // it from another thread.
                        loaded = mNextPhotLoaded;
                    }

                    // 表示中の写真を潜めておく
                    mSubPhotoView.setImageDrawable(mPhotoView.getDrawable());
                    // 新しい写真データが届いていたら
                    
                    if (loaded) {
                        // Bitmapを更新する
                        if (mPhotoList != null) {
                            // Swap: the old current photo becomes mPrevPhoto, still drawn by the
                            // sub view, and the next photo becomes current. The title and id come
                            // from mPhotoList at mPhotoNo, the index that was just downloaded.
                            mPhotoView.setImageBitmap(mNextPhoto);
                            mPrevPhoto = mCurrentPhoto;
                            mCurrentPhoto = mNextPhoto;
                            mCurrentPhotoData = mNextPhotoData;
                            mCurrentPhotoName = mPhotoList.get(mPhotoNo).getName();
                            mCurrentPhotoId = mPhotoList.get(mPhotoNo).getId();
                            photoMax = mPhotoList.size();
                        } else {
                            // With no photo list, a blank image is shown, and photoMax 1 makes the
                            // index wrap to 0.
                            mPhotoView.setImageResource(R.drawable.blank);
                            mCurrentPhotoName = "";
                            mCurrentPhotoId = "";
                            photoMax= 1;
                        }
                        mPhotoTitleView.setText(mCurrentPhotoName);
                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_top_photo);
                        mPhotoView.startAnimation(animation); // アニメション実行
                    }

                    synchronized (mPhotoLock) {
                        // 次の写真を描画し終えていたら
                        if (loaded) {
                            // The index moves on only after a swap. With 3 photos it goes 0, 1, 2,
                            // 0. When nothing has loaded, the same index is requested again, so a
                            // slow or failed download is retried on each 5 second tick.
                            if (mPhotoNo < photoMax-1) {
                                mPhotoNo++;
                            } else {
                                mPhotoNo = 0;
                            }
                        }
                        // ダウンロード済みフラグを下ろす
                        mNextPhotLoaded = false;
                        // 次に表示する写真を取得
                        requestPhotoDownload(mPhotoNo);
                    }
                }
            });
        }
    }

    // Top画像取得
    private void requestTopImageDownload() {
        // 上部画像コレクションが新しいIDが送られてきた場合、新しく差し替え
        Collection collection = mCollectionList.get(0);
        // The saved id is "" until the first save. Both images are downloaded only when the first
        // collection's id differs from the one whose images are cached.
        String saveCollectionId = getTopPagePrefData("collection_id");
        if(!collection.getId().equals(saveCollectionId)){
            mCollectionDownloader = new ImageDownloader(collection.getRepresentativePhotoUrl(), collectionImageListener);
            mDownloader.add(mCollectionDownloader);
            mCollectionTextDownloader = new ImageDownloader(collection.getDocumentImageUrl(), collectionTextImageListener);
            mDownloader.add(mCollectionTextDownloader);
        }
    }

    // Top写真取得
    private void requestPhotoDownload(int index) {
        // Clears the ready flag and queues a download for the photo at index, which must be within
        // mPhotoList. Only the latest request is kept, so cancelConnection cancels only that one.
        mNextPhotLoaded = false;

        mPhotoDownloader = new RawDataDownloader(mPhotoList.get(index).getPhotoUrl(), photoDataListener);
        mDownloader.add(mPhotoDownloader);
    }

    // Top写真表示用リスナ
    RawDataDownloader.RawDataLoadListener photoDataListener = new RawDataDownloader.RawDataLoadListener() {

        @Override
        public void onSuccess(byte[] images, boolean isLowerPriority) {
            // Null data and lower-priority results are ignored. Bytes that do not decode are
            // dropped, so the flag stays false and the next tick retries.
            if(images == null || isLowerPriority){
                return;
            }

            // 写真がエラーでないか判定
            Bitmap img = BitmapFactory.decodeByteArray(images, 0, images.length);
            if ( img == null ) {
                return;
            }

            // スレッドセーフで保持
            // データ取得済みフラグを立てる
            synchronized (mPhotoLock) {
                // Data, bitmap and flag are published together inside the lock, so a tick never
                // sees the flag without the bitmap.
                mNextPhotoData = images;
                mNextPhoto = img;
                mNextPhotLoaded = true;
            }

            // アニメーションがまだ開始されていなければ開始
            if (!mStartPhotoAnimation) {
                // Starts the slideshow when this is the first photo to arrive. The timer must be
                // created on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPhotoAnimation();
                    }
                });
            }
        }

        // On failure the flag stays false, so the next tick requests the same index again.
        @Override
        public void onFailed(boolean isLowerPriority) {

        }
    };

    /**
     * The two collection downloads can finish in either order. Each stores its bitmap, and
     * updateCollectionImg waits until both are present.
     */
    ImageDownloader.LoadListener collectionImageListener = new ImageDownloader.LoadListener() {

        @Override
        public void onSuccess(Bitmap bitmap, boolean islowanking) {
            mTmpCollectionImg = bitmap;
            updateCollectionImg();
            return;
        }

        // On failure the cache and saved id are left unchanged, so the ids still differ and the
        // next onResume downloads again.
        @Override
        public void onFailed(boolean islowanking, ImageDownloader.Error error) {
            return;
        }
    };

    ImageDownloader.LoadListener collectionTextImageListener = new ImageDownloader.LoadListener() {

        @Override
        public void onSuccess(Bitmap bitmap, boolean islowanking) {
            mTmpCollectionTextImg = bitmap;
            updateCollectionImg();
            return;
        }

        @Override
        public void onFailed(boolean islowanking, ImageDownloader.Error error) {
            return;
        }
    };

    /**
     * Once both bitmaps are present, both files are written, then the collection id is recorded so
     * later resumes skip the download. The temps are cleared so the pair is saved once, and the
     * new images are shown on the UI thread.
     */
    private void updateCollectionImg() {

        synchronized (mCollectionFileAccess) {
            if (mTmpCollectionImg != null && mTmpCollectionTextImg != null)
            {
                saveBitmap(mTmpCollectionImg, String.format(COLLECTION_FILE, 0));
                saveBitmap(mTmpCollectionTextImg, String.format(COLLECTION_TEXT_FILE, 0));
                setTopPagePrefData("collection_id", mCollectionList.get(0).getId());
                mTmpCollectionImg = null;
                mTmpCollectionTextImg = null;

                runOnUiThread(new Runnable(){
                    @Override public void run () {
                        showCollectionImage();
                    }
                });
            }
        }
    }

    // 渡されたBitmapを指定したパスのファイルに保存
    private void saveBitmap(Bitmap bitmap, String filename) {

        if (bitmap != null) {
            // bitmap > pngファイル
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

            saveByteData(filename, bos.toByteArray());
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file. Errors are only logged, and null data writes
     * nothing, which keeps the older cached photo.
     */
    private void saveByteData(String fileName, byte[] data) {

        if (data != null) {
            OutputStream out;
            try {
                out = openFileOutput(fileName, MODE_PRIVATE);
                out.write(data);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks fileList first, so a missing file returns null without opening it. decodeStream
     * returns null for data it cannot decode, and the stream is closed in the finally block.
     */
    private Bitmap loadBitmap(String filename) {

        try {
            String[] files = fileList();
            for (String file : files ) {
                if (file.equals(filename)) {
                    InputStream is = openFileInput(filename);
                    try {
                        return BitmapFactory.decodeStream(is);
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The title is read from the view, so it matches what the user saw. The photo file is
     * rewritten only when bytes are held.
     */
    private void saveDispPhoto() {
        String photoName = (String) mPhotoTitleView.getText();
        saveByteData(String.format(PHOTO_FILE, 0), mCurrentPhotoData);
        setTopPagePrefData("photo_name", photoName);
        setTopPagePrefData("photo_id", mCurrentPhotoId);
    }

    /**
     * Reads the file as UTF-8 into one string. Returns true only when both lists are non-empty, so
     * the get(0) and index-0 requests in onResume are valid. A missing or empty file, bad JSON or
     * a missing "top_info" gives false.
     */
    private boolean loadJsonData() {
        boolean rc = false;

        String data = "";
        try {
            // json String
            InputStream is = openFileInput(String.format(TOPPAGE_JSON_FILE, 0));
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;

            // 取得できた値をdataに連結する
            while ((line = br.readLine()) != null) {
                data += line + "\n";
            }
            br.close();
            if (data.length() == 0) {
                return rc;
            }

            JSONObject response = new JSONObject(data);
            JSONObject topInfo = response.getJSONObject("top_info");

            // Both lists are replaced even when the method returns false afterwards.
            mPhotoList = FirstContactJSONConverter.toPhotoList(topInfo);
            mCollectionList = FirstContactJSONConverter.toCollectionList(topInfo);

            if(mPhotoList.size() == 0 || mCollectionList.size() == 0) {
                return false;
            }
            rc = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * binarySearch needs a sorted array, so the file list is sorted first. The error dialog
     * appears only when all three cache files are missing. Otherwise cached images are shown with
     * a one-entry collection list holding the saved id, so a collection tap still has an id. No
     * timer or download starts in this path.
     */
    private void showJsonErrorImage() {

        //保存したJsonが読めなかった場合
        String[] files = fileList();
        Arrays.sort(files);

        //ローカルに写真、コレクション等がない場合は再起動・終了を促すエラーダイアログ
        if ( Arrays.binarySearch(files, String.format(PHOTO_FILE, 0) ) < 0 &&
                Arrays.binarySearch(files, String.format(COLLECTION_FILE, 0)) < 0 &&
                Arrays.binarySearch(files, String.format(COLLECTION_TEXT_FILE, 0)) < 0 ) {
            showDialog(FIRST_CONTACT_ERROR);

            //保存したJsonは読めないが、TopPageイメージはある場合
            //ローカルから画像情報を読み込む
        } else {
            mCurrentPhotoId = getTopPagePrefData("photo_id");
            mCurrentPhotoName = getTopPagePrefData("photo_name");

            // 保存済みのコレクションIDからコレクション情報を作成
            mCollectionList = new ArrayList<Collection>();
            Collection col = new Collection();
            col.setId(getTopPagePrefData("collection_id"));
            mCollectionList.add(col);

            showPhotoImage();
            showCollectionImage();

            // 写真・コレクションの読み込みアニメーションを非表示にする
            visiblePhotoLoading(false);
            visibleCollectionLoading(false);
        }
    }

    /**
     * Chooses the collection width from the display status code. For -300 the height is half of
     * mDisplayHeight and the width keeps the image's aspect ratio: with 752 the height is 376, and
     * a 400x300 image gives rate 1.2533 and width 501. Any code other than -300, -200 or -100
     * gives 0.
     */
    public int getCollectionWidth() {
        int width = 0;
        switch (getDisplayStatus()) {
        case -300:
            int viewHeight = mDisplayHeight /2;
            double rate = (double)viewHeight / mCollectionImageHeight ;
            width = (int) (mCollectionImageWidth * rate);
            break;
        case -200:
            width = mScreenWidth;
            break;
        case -100:
            width = COLLECTION_WIDTH_854x480;
            break;
        default:
            break;
        }

        return width;
    }

    /**
     * Height that keeps the aspect ratio at that width. For example, width 501 for a 400x300 image
     * gives rate 1.2525 and height 375.
     */
    public int getCollectionImageHeight() {
        double rate = (double) getCollectionWidth() / mCollectionImageWidth ;
        return (int) (mCollectionImageHeight * rate);
    }

    // 指定した座標を中心にマップ画面を開く
    private void execNearSpot(int lat, int lon) {

        Intent intent = new Intent(this, LocationSelectionMapActivity.class);
        intent.putExtra("ParamsVisiblePois", true);
        intent.putExtra("ParamsLatitude", lat);
        intent.putExtra("ParamsLongitude", lon);
        intent.putExtra("paramsCenterMarker", true);

        LocationSelectionMapActivity.sPhotoAndSubjects = null;
        mContext.startActivity(intent);
    }

    /**
     * Set to "network" or "gps". The location-settings dialog reads it to pick its message.
     */
    private String locationType;
    /**
     * Measures the location only when the active network is Wi-Fi and connected. If the network
     * location provider is disabled, a toast is shown and the tap guard is released. Otherwise a
     * network fix starts.
     */
    private void callGetLocation() {
        //通信状態取得
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // 無線LAN接続時のみ測位
        if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()){
            LocationManager location = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

            // ネットワーク位置情報が無効ならトースト表示
            if ( !location.getProviders(true).contains(LocationManager.NETWORK_PROVIDER) ) {
                Toast.makeText(getApplicationContext(), R.string.map_confirm_network_location_setting, Toast.LENGTH_LONG).show();
                isNextShowing = false;
            } else {
                getNetworkLocation();
            }
        }
    }

    private void callGetLocation00() {
        // 端末判断
        ConnectivityManager manger= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manger.getActiveNetworkInfo();

        if ( info != null && info.isAvailable() && info.isConnected() ) {
            // Device location setting checkup.
            LocationManager location = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = location.getProviders(true);

            Log.e("callGetLocation", providers.size()+"***********");
            for (String provider : providers) {
                Log.e("callGetLocation", provider);
            }

            locationType = "network";
            if ( !providers.contains(LocationManager.NETWORK_PROVIDER) ) {
                showDialog(DIALOG_CONFIRM_LOCATION_SETTING);
                isNextShowing = false;
                return;
            }

            Log.e("位置測位を開始","network");

            showProgressDialog();
            getNetworkLocation();
        }
    }

    private void getIareaLocation(){
        IareaLocation iareaBsLocation = new IareaLocation(this);
        iareaBsLocation.checkIareaLocation(false, new NearSpotIareaListener());
    }

    private class NearSpotIareaListener implements IareaLocation.IareaLocationListener {

        public void onSuccess(Location location) {
            dimissProgressDialog();
            execNearSpot(LocationLib.convertLat(location.getLatitude()), LocationLib.convertLon(location.getLongitude()));
        }

        public void onFailed() {
            isNextShowing = false;
        }

        public void onCancel() {
            isNextShowing = false;
        }
    }

    private void toastShow(String text, int duration) {
        Toast.makeText(getBaseContext(), text, duration).show();
    }

    private void toastShow(int text, int duration) {
        Toast.makeText(getBaseContext(), getString(text), duration).show();
    }

    /**
     * Starts KankoLocation with a 60 s timeout, reporting to NearSpotLocationListener. If it
     * cannot start, an error dialog is shown and the tap guard is released.
     */
    private void getNetworkLocation(){
        boolean result = mLocator.startLocation(this, new NearSpotLocationListener(), GPS_LOCATION_TIMEOUT, 2);

        if (!result){
            showDialog(NETWORK_LOCATION_ERROR);
            isNextShowing = false;
        }
    }

    private void getGpsLocation(){
        LocationManager location = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = location.getProviders(true);

        locationType = "gps";

        LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // GPS無効ならdialog
        if (!manager.getProviders(true).contains(LocationManager.GPS_PROVIDER)) {
            isNextShowing = false;
            showDialog(DIALOG_CONFIRM_LOCATION_SETTING);
            dimissProgressDialog();

        } else {
            boolean result = mLocator.startGpsLocation(this, new NearSpotLocationListener(), 1);
            if (!result) {
                dimissProgressDialog();
                showDialog(NETWORK_LOCATION_ERROR);
                isNextShowing = false;
            }
        }
    }

    // 位置情報を利用した場合のリスナー
    private class NearSpotLocationListener implements KankoLocationListener {

        /**
         * Converts the fix from WGS84 to the Tokyo datum, stops the locator so that one fix opens
         * one map, and opens the map at the converted integer coordinates.
         */
        @Override
        public void OnLocationChangeCallback(Location location) {

            // ローケーションを変換（世界測地系→日本測地系）
            Location tokyoLoction = LocationLib.convertWGS84ToTokyo(location.getLatitude(), location.getLongitude());

            // 測位を停止
            mLocator.stopLocation(mContext);

            // 結果からマップ表示
            execNearSpot(LocationLib.convertLat(tokyoLoction.getLatitude()), LocationLib.convertLon(tokyoLoction.getLongitude()));
        }

        @Override
        public void OnLocationTimeoutCallback() {

            // The timeout is posted to the UI thread because it shows a dialog. It stops the
            // locator and releases the tap guard.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 測位を停止
                    mLocator.stopLocation(mContext);
                    // 測位エラーを表示
                    showDialog(NETWORK_LOCATION_ERROR);
                    isNextShowing = false;
                }
            });
        }

        /**
         * The remaining callbacks need no handling here.
         */
        @Override
        public void OnGetLastKnownLocation(
                Location gpsLastLocation, Location networkLastLocation) {
        }

        @Override
        public void OnProviderDisabledCallback(String provider) {
        }

        @Override
        public void OnProviderEnabledCallback(String provider) {
        }

        @Override
        public void OnStatusChangedCallback(String provider, int status,
                Bundle extras) {
        }
    }

    // 位置情報設定の確認ダイアログ
    private class LocationChangeConfirmDialog extends KankoDialog {

        /**
         * onPrepareDialog rewrites this text on every show. The settings button opens the system
         * location source settings and then closes the dialog.
         */
        protected TextView message;

        private Button mBtnSetting;
        private Button mBtnCancel;

        private Activity mActivity;

        public LocationChangeConfirmDialog(Activity activity) {
            super(activity);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.map_confirm_location_setting_dialog);

            mActivity = activity;

            message = (TextView)findViewById(R.id.message);
            if(TopPage.this.locationType.equals(("network"))) {
                message.setText(TopPage.this.getString(R.string.map_confirm_location_net_setting_change));
            } else {
                message.setText(TopPage.this.getString(R.string.map_confirm_location_setting_change));
            }

            mBtnSetting = (Button)findViewById(R.id.btn_setting);
            mBtnCancel = (Button)findViewById(R.id.btn_cancel);

            mBtnSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LocationChangeConfirmDialog.this.mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    LocationChangeConfirmDialog.this.dismiss();
                }
            });

            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LocationChangeConfirmDialog.this.dismiss();
                }
            });
        }
    }

    /**
     * メニューの各ボタンにOnClickListenerを指定します。
     */
    private View.OnClickListener mButtonListener = new View.OnClickListener() {

        // The guard is set before dispatching, so a second tap is ignored until it is cleared.
        // cancelConnection then stops downloads as the screen is left, and it also runs for map
        // taps that stay on this screen.
        public void onClick(View v) {

            if (isNextShowing) return; // 遷移ボタン押下直後の抑止
            isNextShowing = true;

            dispatchTouchEvent(v.getId());
            cancelConnection();

        }
    };

    private void intentReauth(int tappedId) {
        Intent intent = new Intent(this, RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("reauth", true);
        intent.putExtra(TAPPED_ID_FOR_REAUTH, tappedId);
        startActivity(intent);
    }

    /** プリファレンスを取得 create SharedPreferences **/
    private SharedPreferences getPref(Context context){
        SharedPreferences pref = context.getSharedPreferences(TOP_PAGE_PREF_FILE, MODE_PRIVATE);
        return pref;
    }

    /**
     * プリファレンスからキーを指定し現在保存されている文字列データを取得
     * @return String 該当プリファレンスが無い場合、空文字を返却
     */
    private String getTopPagePrefData(String key) {
        SharedPreferences pref = getPref(mContext);

        // A missing key gives "". On a first start, a non-empty collection id therefore never
        // matches the saved one.
        return  pref.getString(key, "");
    }

    /**
     * プリファレンスにキーを指定し文字列データを保存
     * @return boolean 保存に成功した場合はtrue、失敗した場合はfalse
     */
    private boolean setTopPagePrefData(String key, String value) {
        SharedPreferences pref = getPref(mContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes at once and reports success. The callers here ignore the result.
        return editor.commit();
    }

    /**
     * mAnnounceUrl comes from the launching intent. mAnnounceFlg is cleared after the dialog
     * closes, so it is not shown again.
     */
    private String mAnnounceUrl;
    Dialog mAnnounceDialog;
    private boolean mAnnounceFlg = true;
    public static final String ANNOUNCE_URL = "announce_url";


    @Override
    public void onClosedAnnounce(String url) {
        mAnnounceFlg = false;
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }
}
