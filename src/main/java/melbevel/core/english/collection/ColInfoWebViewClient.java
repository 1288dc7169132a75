/*
 * Routes WebView navigation and swaps a loading spinner for the page once it finishes loading.
 * init creates the single instance and getInstance returns it, so init must run first. Links the
 * user taps open in an external viewer through the stored context; other navigations stay inside
 * the WebView.
 */
package melbevel.core.english.collection;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import melbevel.core.english.R;

public class ColInfoWebViewClient extends WebViewClient {

	private Context mContext;
	
	private static ColInfoWebViewClient sClient;
	
	/**
	 * constructor
	 * <BR>
	 * (constructor)
	 * 
	 * @param context		application context
	 */
	private ColInfoWebViewClient(Context context) {
		mContext = context;
	}

	/**
	 * initialize
	 * <BR>
	 * (initialize)
	 * @param context	application context
	 */
	public static void init(Context context) {
		// Only the first call stores a context; later calls keep the existing instance and ignore
		// their argument.
		if (sClient == null) {
			sClient = new ColInfoWebViewClient(context);
		}
	}

	/**
	 * return this instance
	 * 
	 * @return	instance
	 */
	public static ColInfoWebViewClient getInstance() {
		// Calling before init is a programming error and throws instead of returning null.
		if (sClient == null) {
			throw new IllegalStateException(
					"sClinet is null");
		}
		return sClient;
	}
	
	/**
	 * 指定URLの読込を開始する前に呼び出されるコールバック
	 * <BR>
	 * (Callback is called before request URL)
	 */
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		WebView.HitTestResult hitResult = view.getHitTestResult();
		// When the last hit test found no recognised element, returning false lets the WebView
		// load the URL itself.
		if (hitResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
			return false;
		}
		
		Uri uri = Uri.parse(url);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is required because the stored context is not necessarily an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

		// Returning true stops the WebView from loading the URL, even when no app could open it.
		return true;
    }
	
	
	@Override
	public void onPageFinished(WebView view, String url) {

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

		super.onPageFinished(view, url);
		// Assumes the WebView sits directly in a LinearLayout that also holds the progress bar
		// with id webview_loading.
		LinearLayout loadingLayout = (LinearLayout) view.getParent();
		if (loadingLayout != null) {
			ProgressBar progress = (ProgressBar) loadingLayout.findViewById(R.id.webview_loading);
			progress.setVisibility(View.GONE);
		}

		view.setVisibility(View.VISIBLE);
	}
}
