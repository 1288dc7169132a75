/*
 * Shows a full-screen dialog whose web view loads a notice page and reports back through
 * AnnounceListener. onCreate inflates the layout and calls setUpWebView, which attaches an
 * AnnounceJs object under the script name Android. Page script then calls js_webto with a link or
 * js_dialogClose, and both reach the listener through finishDialog. AnnounceWebViewClient shows
 * and hides the loading spinner around each page load, and onStop detaches the web view again.
 */
package melbevel.core.english;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import melbevel.core.english.util.KankoWebView;
import melbevel.core.english.widget.KankoDialog;

public class AnnounceDialog extends KankoDialog {
	ViewGroup mWebViewBase;
	ProgressBar mLoading;
	WebView mWeb;
	
	String mUrl;
	
	AnnounceListener mListener;
	
	public interface AnnounceListener {
		public void onClosedAnnounce(String url);
	}
	
	public AnnounceDialog(Context context, String url, AnnounceListener listener) {
		super(context);

		mUrl = url;
		mListener = listener;
		
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		setOwnerActivity((Activity) context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.announce_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        
        mWebViewBase = (ViewGroup) findViewById(R.id.announce_base);
    	mLoading = (ProgressBar) findViewById(R.id.loading2);
    	
        // Runs after the lookups above because setUpWebView adds the web view into mWebViewBase.
        setUpWebView();  
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Stopping the load and dropping the client keeps late page callbacks away from mLoading;
		// then the view is taken out of the layout.
		mWeb.stopLoading();
		mWeb.setWebViewClient(null);
		mWebViewBase.removeView(mWeb);
	}
	
	/**
	 * WebViewの生成と表示
	 */
	private void setUpWebView() {	
		mWeb = KankoWebView.getInstance(getContext());
        mWeb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        AnnounceJs js = new AnnounceJs(this);
        // Exposes AnnounceJs to page script as the global object Android, so the page can call
        // js_webto and js_dialogClose.
        mWeb.addJavascriptInterface(js, "Android");
        mWebViewBase.addView(mWeb);
        mWeb.setWebViewClient(new AnnounceWebViewClient());

        WebSettings settings = mWeb.getSettings();
        settings.setJavaScriptEnabled(true);
        
        settings.setUserAgent(0);
        
        // Clears the cache so each opening fetches the notice page again.
        mWeb.clearCache(true);
    	
        mWeb.loadUrl(mUrl);
	}
	
	/**
	 * ダイアログ終了をリスナーに通知
	 */
	public void finishDialog(String url) {
		// Called from the script interface for both a chosen link and a plain close; a null url
		// means the dialog closed without a link.
		mListener.onClosedAnnounce(url);
	}
	
	/** 
	 * JavaScriptクラス
	 */
	public static class AnnounceJs {
		AnnounceDialog mDialog;
		
		/**
		 * コンストラクタ
		 * 
		 * @param dialog ダイアログ
		 */
		public AnnounceJs(AnnounceDialog dialog) {
			mDialog = dialog;
		}
		
		/**
		 * JavaScriptのコールバックメソッド
		 * 
		 * @param str 遷移先URL
		 */
		public void js_webto(String str) {
			// Only reports the URL and leaves the dialog open; the listener decides what happens,
			// and KankoOthers, for example, opens it in a viewer.
			mDialog.finishDialog(str);
		}
		
		/**
		 * JavaScriptのコールバックメソッド
		 * ダイアログを閉じる
		 */
		public void js_dialogClose(int dialog_close_flag) {
			// The flag argument is not read; the listener gets null first, and only then is the
			// dialog dismissed.
			mDialog.finishDialog(null);
			mDialog.dismiss();
		}
	}
	
	/**
	 * WebViewClientクラス
	 *
	 */
	private class AnnounceWebViewClient extends WebViewClient {
		/*** 開始時、完了時、エラー時に実行するメソッド ****/

		/**
		 * 画面遷移開始時
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mLoading.setVisibility(View.VISIBLE);
		}

		/**
		 * 画面遷移終了時
		 */
		public void onPageFinished(WebView view, String url) {
			try {
				// Keeps the spinner visible for another 200 ms before it is hidden.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.onPageFinished(view, url);

			mLoading.setVisibility(View.GONE);
		}

		/**
		 * エラー時(指定URLでページが取得できない時)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}
}
