/*
 * Runs user authentication in a full-window web view and turns the page's script callback into
 * stored user data and an activity result. onCreate sets the result to RESULT_CANCELED. Each
 * onResume rebuilds the web view through setUpWebView, and each onPause tears it down again.
 * WebAuthWebViewClient shows a progress dialog while pages load once the splash is hidden, and
 * ends the activity on a load error. The page finishes the flow by calling js_finishAuth on
 * JsInterFace, which records data in KankoUser and finishes the activity; static helpers store,
 * load and delete the 3G auth time.
 */
package melbevel.core.english;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;

import melbevel.core.english.model.DbgUtil;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.KankoUser;
import melbevel.core.english.model.SystemUtil;
import melbevel.core.english.util.KankoWebView;
import melbevel.core.english.util.NetworkState;

public class AppUserAuthentication extends KankoActivity {
	private WebView mWeb;
	private LinearLayout mWebViewBase;
	private WebAuthWebViewClient mClient;
	private View mSplash;
	private String AUTHENTICATION_URL;

	// 認証成功
	public static final String AUTH_RESULT_NO_ERROR = "0";
	// 認証キャンセル
	public static final String AUTH_RESULT_CANCEL = "1";
	// 認証エラー
	public static final String AUTH_RESULT_ERROR = "2";
	// その他のエラー
	public static final String AUTH_RESULT_ANOTHER_ERROR = "3";

	// 契約有り
	public static final String CONTRACTED = "1";
	// 契約なし
	public static final String NOT_CONTRACTED = "0";

	// スプラッシュ表示指定のExtraキー
	public static final String SPLASH = "splash";

	// 有効期限の判定時の基準時刻
	private static final long UTC_OFFSET_SEC_TOKYO = 9 * 60 * 60;

	// リザルトコード
	/** 契約なし*/
	public static final int RESULT_NOT_CONTRACTED = RESULT_FIRST_USER + 0;
	
	// アプリ初回起動フラグ
	private static boolean mbFirst = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_user_authentication);

		// The auth page address is read from a string resource and loaded later by setUpWebView.
		AUTHENTICATION_URL = getString(R.string.auth_url);
		
		DbgUtil.println("AUTHURL", AUTHENTICATION_URL);
		
		mSplash = findViewById(R.id.splash);
		mSplash.setVisibility(View.VISIBLE);
		
		mWebViewBase = (LinearLayout) findViewById(R.id.web_view_base);
		mSplash = findViewById(R.id.splash);
	
		mTitleLayout = (LinearLayout)findViewById(R.id.title_layout);
		mTitle = (TextView)findViewById(R.id.title);

		// If the activity finishes without js_finishAuth running, for example after
		// onReceivedError, the caller sees RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	private void checkUrl(final Context context) {
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The splash stays only when the starting intent sets the splash extra to true; a missing
		// extra counts as false.
		if (!getIntent().getBooleanExtra(SPLASH, false)) {
			// splash表示をしないようにするための指定
			mSplash.setVisibility(View.GONE);
		}
		
		// Runs on every resume, so the auth page is loaded again each time the activity comes back
		// to the front.
		setUpWebView();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses any progress dialog and hides the splash before the view goes, so no progress
		// dialog outlives the page.
		mClient.removeProgress();

		// ウィンドウ、レイアウトの解除
		mWebViewBase.removeView(mWeb);

		// Detaching the client stops onPageFinished and onReceivedError from acting on a paused
		// activity.
		mWeb.setWebViewClient(null);
		mWeb.loadUrl(null);
	}

	/**
	 * メニューの生成
	 *
	 * @param menu
	 *            メニュー情報
	 * @return false
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * メニュー項目を選択した時
	 *
	 * @param item
	 *            メニュー項目
	 * @return true
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reports every item as handled.
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Only the press of the back key, not its release, opens the exit dialog, so one tap shows
		// it once; the event is still passed to the superclass afterwards.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				showDialog(DIALOG_EXIT_APP);
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * 認証が必要かどうかの判別
	 *
	 * @param context
	 * @return true:認証が必要 false:認証が不要
	 */
	public static boolean needAuth(Context context) {
		return false;
	}
	
	/**
	 * 認証時間のロード
	 *
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public static void loadAuthTime(Context context) {
		KankoPreferences kp = new KankoPreferences(context);
		
		// A missing key gives 0, so with nothing saved the date falls back to the start of the
		// epoch.
		Date date3g = new Date(kp.getLong(KankoPreferences.PreferenceKey.AUTH_TIME_3G, 0));
		KankoUser.getInstance().setAuthDate3G(date3g);
	}

	/**
	 * 認証時間の保存
	 *
	 * @param context
	 */
	public static void saveAuthTime(Context context) {
		KankoPreferences kp = new KankoPreferences(context);
				
		kp.startEdit();
		// Needs a non-null 3G auth date in KankoUser, because getTime is called on it directly.
		kp.putLong(KankoPreferences.PreferenceKey.AUTH_TIME_3G, KankoUser.getInstance().getAuthDate3G().getTime());
		kp.commitEdit();
	}

	/**
	 * 認証時間の削除
	 *
	 * @param context
	 */
	public static void deleteAuthTime(Context context) {
		KankoPreferences kp = new KankoPreferences(context);
		
		kp.startEdit();
		// After the key is removed, a later loadAuthTime falls back to 0.
		kp.remove(KankoPreferences.PreferenceKey.AUTH_TIME_3G);
		kp.commitEdit();
	}

	private static boolean isToday(Date date) {
		return true;
	}

	/**
	 * WebViewの生成と表示
	 */
	private void setUpWebView() {
		// WebViewの表示に必要
		mWeb = KankoWebView.getInstance(this);
		
		mWeb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		mClient = new WebAuthWebViewClient();
		mWeb.setWebViewClient(mClient);
		
		DpiFactory dpi = new DpiFactory(this);
		// The scale is a percentage: a getCurDpi value of 1.5 gives (int)(150.0) = 150.
		mWeb.setInitialScale((int)(dpi.getCurDpi()*100));

		// セッションCookieを削除
		CookieManager.getInstance().removeSessionCookie();

		// Script must be enabled for the page to reach JsInterFace through the name Android.
		WebSettings settings = mWeb.getSettings();
		settings.setJavaScriptEnabled(true);
		
		settings.setUserAgent(0);
		
		// Together with the session cookie removal, this makes each resume start the auth page
		// without cached files.
		mWeb.clearCache(true);

		mWeb.loadUrl(AUTHENTICATION_URL);
		mWeb.requestFocus();

		JsInterFace js = new JsInterFace(this);
		// The page ends the flow by calling js_finishAuth through the global name Android.
		mWeb.addJavascriptInterface(js, "Android");
		mWebViewBase.addView(mWeb);
	}

	/**
	 * WebViewClientクラス
	 *
	 */
	private class WebAuthWebViewClient extends WebViewClient {

		/**
		 * Guards the progress dialog so it is shown at most once until removeProgress runs, and
		 * dismissed only when it was shown.
		 */
		private boolean mShowProgress = false;

		/*** 開始時、完了時、エラー時に実行するメソッド ****/

		/**
		 * 画面遷移開始時
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			super.onPageStarted(view, url, favicon);
			    
			// While the splash is visible it serves as the loading indicator, so the progress
			// dialog is skipped.
			if(mSplash.getVisibility() == View.GONE){
				if (mShowProgress == false) {
					mShowProgress = true;
					
					// Cancelling the progress dialog goes to WebLoadingCancelListener, which
					// replaces it with the exit dialog.
					setCommProgressCancelListener(mWebLoadingCancelListener);
					showDialog(DIALOG_COMM_PROGRESS);
				}
			}
		}

		/**
		 * 画面遷移終了時
		 */
		public void onPageFinished(WebView view, String url) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// 規定の処理
			super.onPageFinished(view, url);

			// data: URLs are skipped, so only a real page load clears the progress and splash and
			// sets the title.
			if (!url.startsWith("data:")) {
				removeProgress();
				
				// ネットワーク状態に応じてタイトルの表示
				if (NetworkState.getState(AppUserAuthentication.this) == 1) {
					
					// Reached only for network state 1, the same state that js_finishAuth records
					// as Wi-Fi.
					SystemUtil util = new SystemUtil(AppUserAuthentication.this);
					
					// App type 10 puts the text in the window title; any other type shows it in
					// the layout's own title bar.
					switch (util.getAppType()) {
					case 10:
						setTitle(getResources().getString(R.string.docomo_auth));
						break;
					
					default:
						mTitle.setText(getResources().getString(R.string.docomo_auth));
						mTitleLayout.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		}

		/**
		 * エラー時(指定URLでページが取得できない時)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// Clears the dialog and splash, then ends the activity with the RESULT_CANCELED set in
			// onCreate.
			removeProgress();
			finish();
		}

		/**
		 * Can be called more than once: the dialog is dismissed only while mShowProgress is true,
		 * and the splash is hidden every time.
		 */
		public void removeProgress() {
			if (mShowProgress == true) {
				dismissDialog(DIALOG_COMM_PROGRESS);
				mShowProgress = false;
			}
			mSplash.setVisibility(View.GONE);
		}
	}

	
	/** 
	 * JavaScriptクラス
	 */
	public static class JsInterFace {
		private Activity mActivity;
		
		/**
		 * コンストラクタ
		 * 
		 * @param activity アクティビティ
		 */
		public JsInterFace(Activity activity) {
			mActivity = activity;
		}
		
		/**
		 * JavaScriptのコールバックメソッド
		 * 
		 * @param msg
		 *            ユーザ認証結果
		 *            0 正常
		 *            2 異常
		 *            3 その他異常
		 */
		public void js_finishAuth(String msg, String oli, String contractStatus, String contractDate) {
			// mActivity is cleared after the first call, so later calls from the page do nothing.
			if (mActivity != null) {
				// msg must not be null; on "0" the auth date for the current network, oli and
				// contract status are stored in KankoUser.
				if (msg.equals(AUTH_RESULT_NO_ERROR)) {
					
					// 使用中のネットワークに関する認証日を保存
					KankoUser user = KankoUser.getInstance();
					
					// State 1 records the date as the Wi-Fi auth date and any other state as the
					// 3G date, which saveAuthTime later persists.
					if (NetworkState.getState(mActivity) == 1) {
						user.setmAuthDateWiFi(new Date());
					} else {
						user.setAuthDate3G(new Date());
					}
					
					user.setOli(oli);
					user.setContractStatus(contractStatus);

					// 契約状態に応じた結果の設定
					if (contractStatus.equals(CONTRACTED)) {
						// 認証成功を宣言
						mActivity.setResult(RESULT_OK);
						
						// Cookies are synced only when the contract status equals CONTRACTED, "1".
						CookieSyncManager.getInstance().sync();
					} else {
						mActivity.setResult(RESULT_OK);
					}
				} else {
					mActivity.setResult(RESULT_OK);
				}

				// Finishing here hands the result set above back to the caller.
				mActivity.finish();
				mActivity = null;
			}
		}
	}
	
	/**
	 * 通信ダイアログキャンセル時の処理
	 */
	private final WebLoadingCancelListener mWebLoadingCancelListener = new WebLoadingCancelListener(this);
	
	private static class WebLoadingCancelListener implements DialogInterface.OnCancelListener {
		/**
		 * Held weakly so this listener does not keep a finished activity alive; once the activity
		 * is gone, a cancel does nothing.
		 */
		private final WeakReference<AppUserAuthentication> mAppUserAuthentication;

		public WebLoadingCancelListener(AppUserAuthentication appUserAuthentication) {
			mAppUserAuthentication = new WeakReference<AppUserAuthentication>(appUserAuthentication);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			final AppUserAuthentication appUserAuthentication = mAppUserAuthentication.get();
			
			if (appUserAuthentication != null){
				// The progress dialog is closed before the exit dialog opens.
				dialog.dismiss();
				appUserAuthentication.showDialog(DIALOG_EXIT_APP);
			}
		}
	}
	
	LinearLayout mTitleLayout = null;
	private TextView mTitle = null;
}
