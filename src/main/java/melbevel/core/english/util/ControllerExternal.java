/*
 * Opens a mail composer with preset body text through an app chooser.
 */
package melbevel.core.english.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import melbevel.core.english.R;

public class ControllerExternal {

	/**
	 * 本文を指定してメール送信アプリを起動します。
	 * @param parent
	 * @param bodyText
	 * @throws ActivityNotFoundException  メール送信が起動出来なかったとき
	 */
	public static void mailTo(Context parent, String bodyText) throws ActivityNotFoundException {
		Uri uri = Uri.parse("mailto:");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The body is put under both an SMS extra key and EXTRA_TEXT, so either key carries it.
		intent.putExtra("sms_body", bodyText);
		intent.putExtra(Intent.EXTRA_TEXT, bodyText);
		boolean useChooser = true;
		if (useChooser) {
    	    Intent chooser = Intent.createChooser(intent, parent.getString(R.string.choose_appli));
    	    // NEW_TASK is needed because parent may be a context other than an activity.
    	    chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    parent.startActivity(chooser);
    	} else {
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		parent.startActivity(intent);
    	}
	}
}
