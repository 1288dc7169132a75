package melbevel.core.english.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import melbevel.core.english.R;

public class NaviApp {

	/**
	 * Overwritten from resources on each fallback.
	 */
	private static String DOWNLOAD_PAGE_URL = "";
	private static final String CPID = "9991"; // CP認証ID

	/**
	 * ナビ起動
	 * @param context
	 * @param destName 目的地名称
	 * @param destLat 目的地緯度
	 * @param destLon 目的地経度
	 */
	public static void bootApp(Context context, String destName, int destLat,
			int destLon) {
		try {
			// gx takes destLon and gy takes destLat, both as ints. destName is inserted
			// URI-encoded.
			String uri = String.format(
					"navi://a.dmapnavi.jp?cpid=%s&gx=%d&gy=%d&gpoiname=%s&geo=0&acc=0",
					CPID, destLon, destLat, Uri.encode(destName));

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(context.getResources().getString(
					R.string.docomo_navi_package), context.getResources()
					.getString(R.string.docomo_navi_class));
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setData(Uri.parse(uri));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If the target activity is missing, the download page is opened instead. That intent
			// has no NEW_TASK flag, so it relies on context being an Activity.
			DOWNLOAD_PAGE_URL = context.getResources().getString(
					R.string.DOCOMONAVI_DOWNLOAD_PAGE_URL);
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(DOWNLOAD_PAGE_URL));
			context.startActivity(intent);
		}
	}
}
