/*
 * Shows the Others menu with three rows: app info, customer survey and announcements. App info
 * starts KankoAppInfo, the survey opens an address from resources in an external viewer, and
 * announcements run dispAnnounce. dispAnnounce fetches the notice through KankoCgi unless one is
 * already cached in sAnnounce, then opens an AnnounceDialog for its page. The dialog reports back
 * through onClosedAnnounce, which opens any link it receives.
 */
package melbevel.core.english;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Announce;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.AnnounceJSONConverter;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.KankoAlertDialog;

public class KankoOthers extends KankoActivity implements View.OnClickListener, AnnounceDialog.AnnounceListener {
	private String ENQUETE_URI = "";
	
	/** なし*/
	private static final int NO_INFO = 0;
	/**
	 * Cache of the fetched notice; once it is set, later taps skip the request. It lasts only as
	 * long as this activity instance.
	 */
	public Announce sAnnounce;
	private Dialog mAnnounceDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kanko_others);
		
		RelativeLayout version = (RelativeLayout) findViewById(R.id.application_information);
		version.setOnClickListener(this);
		
		RelativeLayout enquete = (RelativeLayout) findViewById(R.id.enquete_to_customers);
		enquete.setOnClickListener(this);
		
		RelativeLayout announcement = (RelativeLayout) findViewById(R.id.annoucement);
		announcement.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;
		int id = view.getId();
		// バージョン情報
		if (id == R.id.application_information) {
			intent = new Intent(this, KankoAppInfo.class);
			startActivity(intent);
		}
		// ご愛顧アンケート
		else if (id == R.id.enquete_to_customers) {
			ENQUETE_URI = getResources().getString(R.string.ENQUETE_URI);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ENQUETE_URI));
			startActivity(intent);
		}
		// お知らせ
		else if (id == R.id.annoucement) {
			dispAnnounce();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		// Dialog id 0 (NO_INFO) is an alert saying there is no notice, with a single OK button
		// that only closes it.
		case NO_INFO: {
			KankoAlertDialog alertDialog = new KankoAlertDialog(this);
			alertDialog.setTitle(R.string.confirm);
			alertDialog.setMessage(R.string.no_announce);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,	(CharSequence) getString(R.string.ok), (DialogInterface.OnClickListener) null);
			
			dialog = alertDialog;
		}
			break;
			
		default:
			// All other ids, such as DIALOG_COMM_ERROR, are left to the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * お知らせ表示
	 */
	private void dispAnnounce() {
		// キャッシュ
		if (sAnnounce != null) {
			intentAnnounce();
		} else {
			KankoCgi cgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {

				@Override
				public void onLoadedCgiCallback(JSONObject body,
						JSONObject commHeader) {
					try {
						String status = CommHeaderJsonConverter
								.toCommHeader(commHeader).getStatus();
						// Status "0200" shows the no-notice dialog, any status other than "0000"
						// shows the communication error, and "0000" reads notice_info into the
						// cache and opens it.
						if (status.equals("0200")) {
							showDialog(NO_INFO);
						} else if (!status.equals("0000")) {
							showDialog(DIALOG_COMM_ERROR);
						} else {
							sAnnounce = AnnounceJSONConverter.toAnnounce(body
									.getJSONObject("notice_info"));
							intentAnnounce();
						}
					} catch (JSONException e) {
						// A body without notice_info, or a value that fails to parse, shows the
						// communication error instead of the notice.
						showDialog(DIALOG_COMM_ERROR);
						e.printStackTrace();
					} catch (ParseException e) {
						showDialog(DIALOG_COMM_ERROR);
						e.printStackTrace();
					}
				}

			});

			// The request is sent after the listener is set, and its result arrives only through
			// onLoadedCgiCallback.
			cgi.getAnnounce();
		}
	}

	/**
	 * お知らせインテントの発行
	 */
	private void intentAnnounce() {
		// Needs sAnnounce to be non-null; the dialog is owned by this activity and reports back to
		// onClosedAnnounce.
		mAnnounceDialog = new AnnounceDialog(this, sAnnounce.getInfoUrl(), this);
		mAnnounceDialog.show();		
	}

	public void onClosedAnnounce(String str) {
		// Null comes back when the dialog closed without a chosen link, so nothing is opened.
		if (str != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
			startActivity(intent);
		}
	}
}
