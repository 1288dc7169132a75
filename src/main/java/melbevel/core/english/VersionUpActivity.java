/*
 * Version-up screen that shows an install-info page in a shared KankoWebView and offers update or
 * exit buttons. The install and update URLs arrive as intent extras under INST_URL and VERUP_URL.
 * The WebView is attached in onResume and detached in onPause. Links tapped in the page open
 * outside the app, and a page load error finishes the activity. Back shows the exit dialog instead
 * of closing the screen.
 */
package melbevel.core.english;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import melbevel.core.english.model.VersionUp;
import melbevel.core.english.util.KankoWebView;

/**
 * バージョンアップ画面
 */
public class VersionUpActivity extends KankoActivity {
    /**
     * Intent extra keys that callers use to pass the install-info URL and the update URL.
     */
    public static final String INST_URL     = "inst_url";
    public static final String VERUP_URL    = "verup_url";

    private ViewGroup mVersionUpView;
    private Button mOkButton;
    private Button mExitButton;
    private KankoWebView mWebView;

    private VersionUp mVersionInfo;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == mOkButton) {
                // The update URL is handed to whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVersionInfo.getVerupUrl()));
                startActivity(intent);
            } else {
                // Every click that is not the OK button, which here means the exit button, goes to
                // intentFinishApp.
                intentFinishApp();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.versionup);

        mVersionUpView = (ViewGroup) findViewById(R.id.versionup_view);
        mOkButton = (Button) findViewById(R.id.ok);
        mOkButton.setOnClickListener(onClickListener);
        mExitButton = (Button) findViewById(R.id.exit);
        mExitButton.setOnClickListener(onClickListener);

        // バージョンアップ情報
        mVersionInfo = new VersionUp();
        mVersionInfo.setInstUrl(getIntent().getStringExtra(INST_URL));
        mVersionInfo.setVerupUrl(getIntent().getStringExtra(VERUP_URL));
        // The result stays RESULT_CANCELED unless something later changes it, so the caller sees
        // cancellation by default.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView表示
        mWebView = KankoWebView.getInstance(this);
        mWebView.setWebViewClient(new VersionUpWebViewClient(this));
        mWebView.loadUrl(mVersionInfo.getInstUrl());
        // addView fails if the WebView already has a parent, so this works only because onPause
        // removes it again before the next resume.
        mVersionUpView.addView(mWebView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVersionUpView.removeView(mWebView);
        // Clearing the client drops this activity's reference from the WebView, and loading null
        // leaves the page behind.
        mWebView.setWebViewClient(null);
        mWebView.loadUrl(null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_top);
        // Hides the top-screen menu entry on this screen while keeping the menu itself shown.
        menuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        // Back is consumed and shown as the exit dialog, and every other key keeps its default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(DIALOG_EXIT_APP);
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    /**
     * バージョンアップ画面用WebViewClient
     */
    private static class VersionUpWebViewClient extends WebViewClient{
        /**
         * The static class holds the activity explicitly so it can launch intents and finish the
         * screen.
         */
        private Activity mActivity;

        private VersionUpWebViewClient(Activity activity) {
            mActivity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Starting an activity from the application context rather than an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.getApplicationContext().startActivity(intent);
            // Returning true stops the WebView from loading the link itself, so navigation only
            // happens externally.
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // Pauses the callback thread for 200 ms before the default handling runs.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.onPageFinished(view, url);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e("VersionUp", "WebViewClinet#onReceivedError. Error Code: "+errorCode+". Description: "+description);
            // Several errors can arrive for one page, and the isFinishing check keeps finish from
            // being called again.
            if(!mActivity.isFinishing()) {
                // 終了条件
                mActivity.finish();
            }
        }
    }
}
