/*
 * Terms-of-service screen that shows a bundled HTML page and reports RESULT_OK only when the user
 * agrees. The result is preset to RESULT_CANCELED in onCreate. Agree saves the current version
 * code, sets RESULT_OK and finishes, while Exit and the back key open the exit-app dialog. The
 * WebView is attached and loaded in onResume and detached in onPause. Its client sends every link
 * to an external app and finishes the screen on a load error.
 */
package melbevel.core.english;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import melbevel.core.english.util.KankoWebView;

/**
 * 利用規約画面．この画面が閉じたときAgreeしたかどうかを返す．
 */
public class TermOfService extends KankoActivity {

    private static final String TERM_URL = "file:///android_asset/term_of_service.html";
    private Button mAgreeButton;
    private Button mExitButton;
    private WebView mWebView;
    private ViewGroup mTermOfService;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (v == mAgreeButton) {
                writeVersionCode(getVersionCode());
                setResult(RESULT_OK);
                finish();
            } else {
                showDialog(DIALOG_EXIT_APP);
            }

        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.term_of_service);
        mTermOfService = (ViewGroup) findViewById(R.id.term_of_service);
        mAgreeButton = (Button) findViewById(R.id.agree);
        mAgreeButton.setOnClickListener(onClickListener);
        mExitButton = (Button) findViewById(R.id.exit);
        mExitButton.setOnClickListener(onClickListener);
        // Preset so that a finish which never passes through Agree, such as after a WebView error,
        // returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView = KankoWebView.getInstance(this);
        mWebView.setWebViewClient(new TermOfServiceWebViewClient(this));
        mWebView.loadUrl(TERM_URL);
        mTermOfService.addView(mWebView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume: detaching the view lets the next onResume add it to the container
        // again, and clearing the client stops further callbacks into this activity.
        mTermOfService.removeView(mWebView);
        mWebView.setWebViewClient(null);
        mWebView.loadUrl(null);
    }

    /**
     * ダイアログを表示するためにオーバーライドする．
     */
    @Override
    public void onBackPressed() {
        showDialog(DIALOG_EXIT_APP);
    }


    /**
     * Term of serviceではMenuをInvisibleに．
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Consumes every menu item without acting on it.
        return true;
    }

    private static class TermOfServiceWebViewClient extends WebViewClient {
        /*
         * リンクを外部で開き，エラー時に終了させるActivity．
         */
        private Activity mActivity;

        private TermOfServiceWebViewClient(Activity activity) {
            mActivity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            
            //リンクは外部アプリで開く．
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is needed because the intent is started from the application context rather
            // than from an activity; returning true keeps the WebView from loading the link
            // itself.
            mActivity.getApplicationContext().startActivity(intent);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // Blocks the calling thread for 200 ms before the base handler runs.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e("TermOfService",
                    "WebViewClinet#onReceivedError. Error Code: " + errorCode
                            + ". Description: " + description);
            // The check avoids calling finish a second time when several errors arrive for one
            // load.
            if (!mActivity.isFinishing()) {
                mActivity.finish();
            }
        }
    }
}
