/*
 * Shows a map page, given as the "map_url" extra, in a KankoWebView obtained from
 * KankoWebView.getInstance. A progress bar stays up until the page finishes. The web view is
 * attached to the map layout and reloaded in onResume, and detached in onPause. MapWebViewClient
 * is a static single instance, and init must run before getInstance.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.SystemUtil;
import melbevel.core.english.util.KankoWebView;

public class OlcThemeLandMapActivity extends KankoActivity {
    private KankoWebView mMapWebView;
    private ProgressBar mProgressBar;
    private LinearLayout mMapLayout;
    private String mMapUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil util = new SystemUtil(this);
        // The theme is set before setContentView so that it applies to the inflated layout.
        if(util.getAppType() == 10) {
            setTheme(R.style.CustomBlackActionBar);
        }
        setContentView(R.layout.olc_theme_land_map);

        Bundle bundle = getIntent().getExtras();
        // パラメータチェック
        if (bundle != null) {
            mMapUrl = bundle.getString("map_url");
            init();
        } else {
            Log.e("OlcThemeLandMapActivity", "can't get Intent Extras(map_url)");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The web view is added only while the layout holds a single child. onPause removes it
        // again, so each resume adds it once. The client is reinstalled here because onPause
        // cleared it.
        if (mMapLayout.getChildCount() == 1) {
            mMapWebView.setWebViewClient(MapWebViewClient.getInstance());
            mMapLayout.addView(mMapWebView);
        }
        // The page is reloaded on every resume, and the progress bar shows again until
        // onPageFinished.
        dispItems();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching the client stops page callbacks from reaching MapWebViewClient while the view
        // is out of this layout.
        mMapWebView.setWebViewClient(null);
        mMapWebView.setFocusable(true);
        mMapWebView.setFocusableInTouchMode(true);
        mMapLayout.removeView(mMapWebView);
    }

    private void init() {
        bindViews();
        MapWebViewClient.init(getApplicationContext());
        // The web view stays hidden until onPageFinished makes it visible.
        mMapWebView = KankoWebView.getInstance(this);
        mMapWebView.setWebViewClient(MapWebViewClient.getInstance());
        mMapWebView.setVisibility(View.GONE);
    }

    private void bindViews() {
        mMapLayout = (LinearLayout)findViewById(R.id.map_layout);
        mProgressBar = (ProgressBar)findViewById(R.id.loading);
    }

    private void dispItems() {
        mProgressBar.setVisibility(View.VISIBLE);
        mMapWebView.loadUrl(mMapUrl);
    }

    private static class MapWebViewClient extends WebViewClient {
        /**
         * Static, holding the application context passed by init. The first init call wins,
         * because later calls keep the existing instance.
         */
        private static Context mContext;
        private static MapWebViewClient sClient;

        private MapWebViewClient(Context context) {
            mContext = context;
        }

        public static void init(Context context) {
            if(sClient == null) {
                sClient = new MapWebViewClient(context);
            }
        }

        /**
         * Throws if init was never called.
         */
        public static MapWebViewClient getInstance() {
            if(sClient == null) {
                throw new IllegalStateException("sClinet is null");
            }
            return sClient;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            // Navigation with an UNKNOWN_TYPE hit test loads inside the web view. Any other kind
            // is sent to an outside app and blocked here by returning true.
            if(view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                result = false;
            } else {
                // ブラウザを起動
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Required because the stored context is the application context, not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 少し待ってから表示を切り替える
            try {
                // Blocks the thread delivering this callback for 200 ms before switching the
                // display.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.onPageFinished(view, url);
            // The parent is null once the view has been removed from the layout, and then only the
            // web view's visibility is changed.
            LinearLayout ll = (LinearLayout)view.getParent();
    
            if( ll != null ) {
                // ロード表示の非表示化
                ProgressBar pb = (ProgressBar)ll.findViewById(R.id.loading);
                pb.setVisibility(View.GONE);
            }
            view.setVisibility(View.VISIBLE);
        }
    }
}
