/*
 * Entry screen that forwards each launch to RootActivity and then usually closes itself. onCreate
 * turns off the boot check, turns on the foreign-roaming check and runs the debug-file check. The
 * routing happens in onResume, which reads the current intent. That intent decides whether the app
 * just finishes, whether RootActivity is started with CLEAR_TOP, whether the launch is flagged as
 * coming from another app, and which data or extras travel with it. onNewIntent replaces the
 * stored intent, so a relaunch of an existing instance is routed the same way.
 */
package melbevel.core.english;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;

import java.util.Set;

import melbevel.core.english.model.DbgUtil;

/**
 * スプラッシュスクリーン. RootActivityを起動して終了する．
 */
public class Splash extends KankoActivity {

    /**
     * start_as_topのキー
     */
    public static final String START_AS_TOP = "start_as_top";

    /**
     * class keyのキー
     */
    public static final String CLASS = "class";

    /**
     * Checkのclass 
     */
    public static final String CLASS_CHECK = "Check";
    /**
     * CollectionListPrefsのclass 
     */
    public static final String CLASS_COLLECTION_LIST_PREFS = "CollectionListPrefs";
    /**
     * CollectionInfoのclass
     */
    public static final String CLASS_COLLECTION_INFO = "CollectionInfo";

    /**
     * collection_idのキー
     */
    public static final String COLLECTION_ID = "collection_id";

    /**
     * uriのキー
     */
    public static final String URI = "uri";
    
    public static final String PHOTO_ID="photo_id";
    public static final String CONT_DIVISION="cont_division";
    public static final String GENRE_CD="genre_cd";
    public static final String POI_ID="poi_id";
    public static final String LAT="lttd";
    public static final String LON="lgtd";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Set before super.onCreate, so the flag is already in place while the base class runs its
        // own onCreate.
        setBootedCheckable(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        //外国でないかのチェックを始める．
        setForeingRoamingCheckable(true);
        
        /*
         * デバッグ用のフォルダ指定
         */
        DbgUtil dbg = new DbgUtil(this);
        dbg.checkDbgFile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = getIntent();

        if (intent.getBooleanExtra("finsh_app", false)
                && !isFromRecents()) {
            // アプリ終了指定された場合（Recentsからの起動を除く）
            finish();
            return;
        } else {
            // Dropping the extra means a later resume with the same intent no longer reaches the
            // finish branch.
            intent.removeExtra("finsh_app");
        }

        final Intent rootIntent = new Intent(this, RootActivity.class);

        rootIntent.putExtra("from_splash", true);
        // setFlags replaces the whole flag set, so CLEAR_TOP is ORed onto it afterwards to keep
        // both flags.
        rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (needClearTop()) {
            rootIntent.setFlags(rootIntent.getFlags()
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        //ランチャー・Recents以外からの起動
        if (!isFromLauncher() && !isFromRecents()) {
            rootIntent.putExtra("from_ext_app", true);
        }

        // A data URI takes precedence: when present, it is sent as a string under URI and the
        // incoming extras are not copied.
        if (intent.getData() != null) {
            //rootActivityにデータをつけて起動させる．
            Uri uri = intent.getData();
            rootIntent.putExtra(URI, uri.toString());
        } else if (intent.getExtras() != null) {
            rootIntent.putExtras(intent.getExtras());
        }
        startActivity(rootIntent);
        // On models whose name starts with "SH-", the splash stays open after starting
        // RootActivity.
        if (!isSharp()) {
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Without this, getIntent in onResume would still return the intent that first created the
        // activity.
        setIntent(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }

    /**
     * ランチャー・Recents以外から起動され，起動状態が0でないか．
     * 
     * @return CLEAR_TOPが必要ならtrue
     */
    private boolean needClearTop() {
        return !isFromLauncher() && !isFromRecents() && RootActivity.sAppBootStatus != 0;

    }

    /**
     * ランチャーかアクティビティかを調べる．
     * 
     * @return intentがMainでかつLauncher
     */
    private boolean isFromLauncher() {
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Set<String> categories = intent.getCategories();
        if (action != null
                && categories != null
                && action.equals(Intent.ACTION_MAIN)
                && categories
                        .contains(Intent.CATEGORY_LAUNCHER)) {
            return true;
        }
        return false;
        
    }

    /**
     * RecentからのIntentか(Launcherと区別できないので）
     */
    private boolean isFromRecents() {
        int flags = getIntent().getFlags();
        if ((flags&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0) {
            return true;
        }
        return false;
    }

    /**
     * SHARPのモデルかどうか．
     * @return SHARPのモデルならtrue
     */
    private boolean isSharp() {
    	return Build.MODEL.startsWith("SH-");    	
    }
}
