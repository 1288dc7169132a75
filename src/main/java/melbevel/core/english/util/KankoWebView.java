/*
 * Keeps one shared WebView with JavaScript enabled and resets it to a blank viewport page on each
 * handout. getInstance creates the view on first use, reloads the blank page, removes any
 * WebViewClient and applies the agent from CloseableHttpClient.DEFAULT_USER_AGENT. It then sleeps
 * the calling thread for PageFinishedWaitMsec before returning the view.
 */
package melbevel.core.english.util;

import android.content.Context;
import android.webkit.WebView;

import melbevel.core.english.model.DbgUtil;

public class KankoWebView extends WebView {
	/**
	 * Milliseconds getInstance sleeps after starting the blank page load.
	 */
	public static final int PageFinishedWaitMsec = 200;
	private static KankoWebView sWebView = null;

	private static final String DUMMY_HTML =
			"<html><head><meta name=\"viewport\" content=\"target-densitydpi=medium-dpi, width=device-width\" /></head><body></body></html>";
	private static final String DUMMY_MIME = "text/html";
	private static final String DUMMY_ENCODING = "utf-8";

	private KankoWebView(Context context) {
		super(context);
		this.getSettings().setJavaScriptEnabled(true);
	}

	public static void init(Context context) {
		if (sWebView == null) {
			sWebView = new KankoWebView(context);
		}
	}

	/**
	 * init or getInstance must have run first, since sWebView is used here without a null check.
	 */
	public static void reset() {
		sWebView.setDefaultPage();
	}

	public static KankoWebView getInstance(Context context) {
		if (sWebView == null) {
			sWebView = new KankoWebView(context);
		}
		sWebView.setDefaultPage();
		sWebView.setWebViewClient(null);
		sWebView.getSettings().setUserAgentString(CloseableHttpClient.DEFAULT_USER_AGENT);
		DbgUtil.println("KankoWebView#getInstance() UA=" + CloseableHttpClient.DEFAULT_USER_AGENT);
		try {
			Thread.sleep(PageFinishedWaitMsec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return sWebView;
	}

	public void setDefaultPage() {
		this.clearView();
		this.loadData(DUMMY_HTML, DUMMY_MIME, DUMMY_ENCODING);
	}
}
