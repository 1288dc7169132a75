/*
 * Lists spots near a position and lets the user check in to one of them. On create, the position
 * comes from intent extras with fixed fallbacks, or from a locating path chosen by connectivity:
 * network positioning when Wi-Fi is connected, otherwise IareaLocation, and either success ends in
 * a KankoCgi request for the spot list. mCheckCgiListener fills the list and stores the response
 * time stamp. A row's button records its spot in mCurrentResort and opens a confirm dialog whose
 * OK sends the check-in with that spot and stamp. checklistener then opens CheckTarget or an error
 * dialog by status, and the cancel listeners stop locating or abort the request in flight.
 */
package melbevel.core.english.check;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.location.IareaLocation;
import melbevel.core.english.location.KankoLocation;
import melbevel.core.english.location.KankoLocationListener;
import melbevel.core.english.map.util.LocationLib;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.model.Resort;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CheckInJSONConverter;
import melbevel.core.english.util.jsonconverter.CheckInListItemJSONConverter;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.KankoImageView;

/**
 * 周辺スポットを一覧表示し、チェックインを行う画面です。
 */
public class Check extends KankoActivity {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each of these and hands any other id,
	 * such as DIALOG_COMM_PROGRESS, to the superclass.
	 */
	private static final int CHECK_CONFRM_DIALOG = 0;
	private static final int CHECK_TIME_LIMIT_DIALOG = 1;
	private static final int CHECK_HELP_DIALOG = 4;
	private static final int CHECK_INVALID_CHECKIN_DIALOG = 5;
	private static final int CHECK_FAILED_DIALOG = 6;
	private static final int NETWORK_LOCATION_ERROR = 7;
	private static final int NETWORK_SETTING_DISABLED = 8;

	/** 通常(チェックをしても状態が変わらない) */
	public static final int STS_NORMAL = 0;
	/** 新しくバッジを獲得 */
	public static final int STS_BADGE_NEW = 1;
	/** エリアコンプリート */
	public static final int STS_AREA_COMPLETE = 2;

	/* マップ画面から呼ばれた場合の指定。
	 * チェックイン後の画面から戻ってきたときにこの画面を終了する
	 */
	public static final String PARAMS_CALLED_FROM_MAP_DURING_CHECK_ROUTE = "PARAMS_CALLED_FROM_MAP_DURING_CHECK_ROUTE";
	/**
	 * Request code used when CheckTarget is started for the map flow; onActivityResult matches it
	 * when deciding whether to finish.
	 */
	private static final int REQUEST_CALLED_FROM_MAP_DURING_CHECK_ROUTE = 1;
	public static final int RESULT_RETURN_TO_ROUTE_CHECK = 2;

	/**
	 * Extra keys read in onCreate; when one is absent, the matching mDummySet field supplies that
	 * coordinate.
	 */
	public static final String PARAMS_DUMMY_LAT = "PARAMS_DUMMY_LAT";
	public static final String PARAMS_DUMMY_LON = "PARAMS_DUMMY_LON";

	/**
	 * When true, onCreate queries spots at the intent position and skips positioning; when false
	 * it goes through callGetLocation.
	 */
	private boolean mNearSpotDefault = true; // 初期表示、表示方法(スポットからチェックインするかどうか)
	private int mDummySetLat = 128440301;
	private int mDummySetLon = 503173140;
	/**
	 * Position in the integer form sent to getCheckInPoiList, taken from intent extras or from
	 * setCurrentLocation.
	 */
	private int mCurrentLat;
	private int mCurrentLon;
	private Resort mCurrentResort; // チェックイン対象
	private TextView mCurrentAddress;
	private ListView mCheckListView;
	/**
	 * time_stamp from the last successful spot-list response; the confirm dialog sends it with
	 * checkIn, so it stays null until a list has loaded.
	 */
	private String mTimeStamp;
	/**
	 * Non-null only while a check-in request is in flight: set by the confirm OK button, cleared
	 * in checklistener's finally block or by ExecuteCgiCancelListener.
	 */
	private KankoCgi mExecuteCgi;

	/**
	 * Milliseconds passed to startLocation; on expiry
	 * CheckLocationListener.OnLocationTimeoutCallback shows the positioning error.
	 */
	private static final int GPS_LOCATION_TIMEOUT = 60000;
	private final KankoLocation mLocator = KankoLocation.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.check);
		// The tapped spot outlives a rotation, for the confirm dialog that Android restores.
		mCurrentResort = (Resort) getLastNonConfigurationInstance();

		mCurrentAddress = (TextView) findViewById(R.id.current_pos);
		mCheckListView = (ListView) findViewById(R.id.check_result);
		ImageView helpButton = (ImageView) findViewById(R.id.check_help);
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(CHECK_HELP_DIALOG);
			}
		});

		if (mNearSpotDefault) {
			// 測位の代わりにIntentで指定された位置(なければ既定値)を使う
			Intent intent = getIntent();
			// With neither extra set, the query uses mDummySetLat and mDummySetLon as they stand.
			mCurrentLat = intent.getIntExtra(PARAMS_DUMMY_LAT, mDummySetLat);
			mCurrentLon = intent.getIntExtra(PARAMS_DUMMY_LON, mDummySetLon);

			KankoCgi cgi = new KankoCgi(this, mCheckCgiListener);
			// The list query starts straight from onCreate; its result arrives in
			// mCheckCgiListener.
			cgi.getCheckInPoiList(mCurrentLat, mCurrentLon, "2");
		}
		else
			callGetLocation();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mCurrentResort;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// REORDER_TO_FRONTを外して新しく起動し直し、この画面は終了する
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Clearing the flag matters: with REORDER_TO_FRONT still set, Android would only bring
		// this existing instance forward instead of starting a new one, and the finish below would
		// then close it.
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// start_as_top marks this screen as the app's entry; back then asks to exit through the
		// superclass's DIALOG_EXIT_APP instead of just closing.
		if (getIntent().getBooleanExtra("start_as_top", false)) {
			showDialog(DIALOG_EXIT_APP);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result for the map-flow request with result code 1 finishes this screen; every
		// result is still passed on to the superclass.
		if (requestCode == REQUEST_CALLED_FROM_MAP_DURING_CHECK_ROUTE
			&& resultCode == 1) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void cancelRefreshLocation() {
		// Stops the KankoLocation singleton for the application; called when the user cancels the
		// network-location progress dialog.
		mLocator.stopLocation(getApplication());
	}

	void setCurrentLocation(Location location) {
		// Location.convert with FORMAT_SECONDS renders a coordinate as degrees:minutes:seconds
		// text, e.g. 35.5 as 35 degrees, 30 minutes and zero seconds; LocationLib.convertDMS turns
		// that text into a three-element array, and drgreeToMS folds the three parts into the
		// single int kept in mCurrentLat and mCurrentLon.
		String sLat = Location.convert(location.getLatitude(), Location.FORMAT_SECONDS);
		String sLon = Location.convert(location.getLongitude(), Location.FORMAT_SECONDS);
		double[] dLat = LocationLib.convertDMS(sLat);
		double[] dLon = LocationLib.convertDMS(sLon);
		mCurrentLat = LocationLib.drgreeToMS(dLat[0], dLat[1], dLat[2]);
		mCurrentLon = LocationLib.drgreeToMS(dLon[0], dLon[1], dLon[2]);
	}

	private void positioningSuccess(Location location, String ptyp) {

		KankoPreferences kp = new KankoPreferences(this);

		// 初回のみ、ダイアログを表示
		if (!kp.getBoolean(KankoPreferences.PreferenceKey.HIDE_CHECKIN_FIRST_NOTEICE, false)) {
			// チェックインのヘルプ画面を表示
			showDialog(CHECK_HELP_DIALOG);

			// 既読情報設定
			kp.startEdit();
			kp.putBoolean(KankoPreferences.PreferenceKey.HIDE_CHECKIN_FIRST_NOTEICE, true);
			kp.commitEdit();
		}

		// The fields must be set before the query, since getCheckInPoiList is given mCurrentLat
		// and mCurrentLon.
		setCurrentLocation(location);

		// 測位し終ったらチェックイン対象の取得
		KankoCgi cgi = new KankoCgi(Check.this, mCheckCgiListener);
		// ptyp is passed through unchanged: CheckLocationListener supplies "0", IareaBsListener
		// "2", and onCreate's intent path also sends "2".
		cgi.getCheckInPoiList(mCurrentLat, mCurrentLon, ptyp);
	}

	private void positioningFailed() {
		// Same start_as_top rule as onBackPressed: the entry screen ends the whole app via
		// intentFinishApp, otherwise only this screen finishes.
		if (getIntent().getBooleanExtra("start_as_top", false)) {
			intentFinishApp();
		}
		else {
			finish();
		}
	}

	private void getIareaLocation() {
		IareaLocation iareaBsLocation = new IareaLocation(this);
		// The result arrives in IareaBsListener, where failure and cancel both end the screen.
		iareaBsLocation.checkIareaLocation(false, new IareaBsListener());
	}

	private void getNetworkLocation() {
		// When startLocation returns false, the error dialog's OK ends the screen through
		// positioningFailed. Otherwise a progress dialog stays up until CheckLocationListener
		// dismisses it, and cancelling it stops locating and finishes.
		boolean result = mLocator.startLocation(this, new CheckLocationListener(), GPS_LOCATION_TIMEOUT, 2);
		if (!result) {
			showDialog(NETWORK_LOCATION_ERROR);
		}
		else {
			setCommProgressCancelListener(mNetworkLocationCancelListener);

			showDialog(DIALOG_COMM_PROGRESS);
		}
	}

	private void callGetLocation() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Network positioning is used only when the active network is connected Wi-Fi; no network,
		// mobile data or a disconnected Wi-Fi all fall to IareaLocation.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = manager.getProviders(true);
			// getProviders(true) lists only enabled providers, so a missing NETWORK_PROVIDER means
			// network location is switched off.
			if (!providers.contains(LocationManager.NETWORK_PROVIDER)) {
				// ネットワーク測位が設定されていない
				boolean external = getIntent().getBooleanExtra("start_as_top", false);
				// The entry screen shows a dialog whose OK ends the app; otherwise a toast
				// explains and the screen closes at once.
				if (external) {
					showDialog(NETWORK_SETTING_DISABLED);
				}
				else {
					Toast.makeText(getApplicationContext(), R.string.map_confirm_network_location_setting, Toast.LENGTH_LONG).show();
					positioningFailed();
				}
			}
			else {
				getNetworkLocation();
			}
		}
		else {
			getIareaLocation();
		}
	}

	/**
	 * キャンセル処理用リスナ
	 */
	private final DialogInterface.OnCancelListener mExecuteCgiCancelListener = new ExecuteCgiCancelListener(this);

	/**
	 * Both cancel listeners hold the activity through a WeakReference, so a dialog's listener does
	 * not keep a destroyed screen reachable, and each does nothing once the activity is gone.
	 */
	private final DialogInterface.OnCancelListener mNetworkLocationCancelListener = new NetworkLocationCancelListener(this);

	/**
	 * A "0000" status stores the time stamp, shows the centre address and fills the list, or shows
	 * DIALOG_SPOT_NOT_FOUND and clears the adapter when poi_data is empty. "0200" shows the same
	 * not-found dialog; any other status, or a JSONException or ParseException while reading,
	 * shows DIALOG_COMM_ERROR.
	 */
	private KankoCgi.KankoCgiListener mCheckCgiListener = new KankoCgi.KankoCgiListener() {

		@Override
		public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
			try {

				String status = CommHeaderJsonConverter.toCommHeader(header).getStatus();
				if (status.equals("0000")) {
					// Stored before the list appears, since any row's check-in sends it.
					mTimeStamp = header.getString("time_stamp");

					mCurrentAddress.setText(getString(R.string.check_address_near, body.getString("center_add")));

					JSONArray poiData = body.getJSONArray("poi_data");
					if (poiData.length() > 0) {
						List<Resort> resorts = CheckInListItemJSONConverter.toCheckInListItems(poiData);
						mCheckListView.setAdapter(new CheckSearchResultAdapter(resorts, Check.this));
					}
					else {
						showDialog(DIALOG_SPOT_NOT_FOUND);
						// Clearing the adapter drops rows from an earlier response, so no spot
						// from it can still be tapped.
						mCheckListView.setAdapter(null);
					}

				}
				else if (status.equals("0200")) {
					// 該当なし
					showDialog(DIALOG_SPOT_NOT_FOUND);
				}
				else {
					showDialog(DIALOG_COMM_ERROR);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				showDialog(DIALOG_COMM_ERROR);
				return;
			}
			catch (ParseException e) {
				e.printStackTrace();
				showDialog(DIALOG_COMM_ERROR);
				return;
			}
		}
	};

	/**
	 * Handles the check-in response; the progress dialog is dismissed before parsing, so it closes
	 * on every outcome, including a parse failure.
	 */
	private final KankoCgi.KankoCgiListener checklistener = new KankoCgi.KankoCgiListener() {
		@Override
		public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
			// チェックイン実行後の処理
			dismissDialog(DIALOG_COMM_PROGRESS);
			try {
				String status = CommHeaderJsonConverter.toCommHeader(header).getStatus();
				if (status.equals("0000")) {
					KankoDB db = KankoDB.getInstance(Check.this);
					// マイアイコン情報の更新
					db.updateMyIcons(Check.this);
					// The parsed result reaches CheckTarget through its static sCheckIn field
					// rather than intent extras, so it is set before startActivity.
					CheckTarget.sCheckIn = CheckInJSONConverter.toCheckIn(body);
					Intent intent = new Intent(Check.this, CheckTarget.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// マップ画面から呼ばれた場合は結果を受け取って復帰する
					if (getIntent().getBooleanExtra(PARAMS_CALLED_FROM_MAP_DURING_CHECK_ROUTE, false)) {
						intent.putExtra(PARAMS_CALLED_FROM_MAP_DURING_CHECK_ROUTE, true);
						startActivityForResult(intent, REQUEST_CALLED_FROM_MAP_DURING_CHECK_ROUTE);
					}
					else {
						startActivity(intent);
					}
				}
				else if (status.equals("0500")) {
					// "0500" and "0501" each have their own dialog; any other status besides
					// "0000" shows the generic failure dialog.
					showDialog(CHECK_TIME_LIMIT_DIALOG);
				}
				else if (status.equals("0501")) {
					showDialog(CHECK_INVALID_CHECKIN_DIALOG);
				}
				else {
					showDialog(CHECK_FAILED_DIALOG);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				showDialog(DIALOG_COMM_ERROR);
			}
			catch (ParseException e) {
				e.printStackTrace();
				showDialog(DIALOG_COMM_ERROR);
			}
			finally {
				// Cleared on every outcome, so a later cancel of the progress dialog does not
				// cancel a finished request.
				mExecuteCgi = null;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CHECK_CONFRM_DIALOG:
			KankoAlertDialog confirmDialog = new KankoAlertDialog(this);
			confirmDialog.setTitle(R.string.confirm);
			confirmDialog.setMessage(""); // onPrepareDialogで上書きされる
			confirmDialog.setEnableLocator(true);
			confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cancel listener is set before the progress dialog opens so that
					// cancelling reaches mExecuteCgi; mCurrentResort and mTimeStamp are read here,
					// at click time.
					setCommProgressCancelListener(mExecuteCgiCancelListener);
					showDialog(DIALOG_COMM_PROGRESS);
					mExecuteCgi = new KankoCgi(Check.this, checklistener);
					mExecuteCgi.checkIn(mCurrentResort, mTimeStamp);
				}
			});
			confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
			dialog = confirmDialog;
			break;
		case CHECK_TIME_LIMIT_DIALOG: // チェックイン間隔の制限
			KankoAlertDialog timeLimitDialog = new KankoAlertDialog(this);
			timeLimitDialog.setTitle(R.string.error);
			timeLimitDialog.setMessage(R.string.check_time_limit_msg);
			timeLimitDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
			dialog = timeLimitDialog;
			break;
		case CHECK_HELP_DIALOG: // チェック説明ヘルプ
			LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton(R.string.ok, null).create();
			// Zero spacing lets the inflated help layout fill the dialog body.
			alertDialog.setView(inf.inflate(R.layout.check_help, null), 0, 0, 0, 0);
			dialog = alertDialog;
			break;
		case CHECK_INVALID_CHECKIN_DIALOG:
			KankoAlertDialog timeoutDialog = new KankoAlertDialog(this);
			timeoutDialog.setTitle(R.string.error);
			timeoutDialog.setMessage(R.string.check_timeout_msg);
			timeoutDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
			dialog = timeoutDialog;
			break;
		case CHECK_FAILED_DIALOG: // チェック失敗
			KankoAlertDialog failDialog = new KankoAlertDialog(this);
			failDialog.setTitle(R.string.error);
			failDialog.setMessage(R.string.check_failed_msg);
			failDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
			dialog = failDialog;
			break;
		case NETWORK_LOCATION_ERROR:
			KankoAlertDialog positioningDialog = new KankoAlertDialog(this);
			positioningDialog.setTitle(R.string.error);
			positioningDialog.setMessage(R.string.positioning_error2);
			// OK ends the screen, or the app when started as top, through positioningFailed.
			positioningDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					positioningFailed();
				}
			});
			dialog = positioningDialog;
			break;
		case NETWORK_SETTING_DISABLED:
			KankoAlertDialog networkDialog = new KankoAlertDialog(this);
			networkDialog.setTitle(R.string.error);
			networkDialog.setMessage(R.string.map_confirm_network_location_setting);
			// As with NETWORK_LOCATION_ERROR, OK leads to positioningFailed.
			networkDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					positioningFailed();
				}
			});
			dialog = networkDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * onCreateDialog builds the confirm dialog once and it is reused, so the spot name is set here
	 * on every show; mCurrentResort must be non-null by then, set by a row button or restored in
	 * onCreate.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case CHECK_CONFRM_DIALOG:
			KankoAlertDialog dlg = (KankoAlertDialog) dialog;
			dlg.setMessage(getString(R.string.check_confirm_msg, mCurrentResort.getName()));
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onErrorDialogDismiss(DialogInterface dialog) {
		// 画面を閉じる
		finish();
	}

	/**
	 * pin_typeを画像のリソースIDに変換します。
	 * @return pin typeと対応する画像リソースID、対応がなければ-1
	 */
	private int pinTypeToDrawable(int pinType) {
		// Pin types 1 and 2 share pin_collection, and 3 and 9 share pin_blue; anything else, e.g.
		// 0 or 10, returns -1 and setSearchItemData hides the icon.
		int resId;
		switch (pinType) {
		case 1:
		case 2:
			resId = R.drawable.pin_collection;
			break;
		case 3:
		case 9:
			resId = R.drawable.pin_blue;
			break;
		case 4:
			resId = R.drawable.pin_station;
			break;
		case 5:
			resId = R.drawable.pin_plane;
			break;
		case 6:
			resId = R.drawable.pin_gourmet;
			break;
		case 7:
			resId = R.drawable.pin_gift;
			break;
		case 8:
			resId = R.drawable.pin_shoot;
			break;

		default:
			resId = -1;
			break;
		}

		return resId;
	}

	/**
	 * 周辺スポット一覧のアダプター
	 */
	private class CheckSearchResultAdapter extends BaseAdapter {

		/**
		 * Read by getCount, getItem and getView, so it must be non-null; it holds the list built
		 * by toCheckInListItems.
		 */
		private List<Resort> mResorts;

		private Context mContext;

		/**
		 * コンストラクタ
		 *
		 * @param resorts
		 *            アイテムのリスト
		 * @param context
		 *            コンテキスト
		 */
		public CheckSearchResultAdapter(List<Resort> resorts, Context context) {
			this.mResorts = resorts;
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mResorts.size();
		}

		@Override
		public Object getItem(int position) {
			return mResorts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// New rows are inflated and get a Holder tag once; recycled rows reuse it, and
			// setSearchItemData rebinds every field for the current position.
			if (convertView == null) {
				convertView = createSearchItem(this.mContext);
				bindView(convertView);
			}

			setSearchItemData(convertView, mResorts.get(position));

			return convertView;
		}

		/**
		 * ResortItemViewの生成を行います。<br>
		 * @param parent 親コンテキスト
		 */
		private View createSearchItem(Context parent) {
			LayoutInflater inf = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemBase = inf.inflate(R.layout.check_list_item, null);
			return itemBase;
		}

		/**
		 * ResortItemViewのWidgetとHolderを関連づけ
		 */
		private void bindView(View itemBase) {
			Holder holder = new Holder();
			holder.poiIcon = (KankoImageView) itemBase.findViewById(R.id.poi_icon);
			holder.spotName = (TextView) itemBase.findViewById(R.id.spot_name);
			holder.checkButton = (Button) itemBase.findViewById(R.id.check_in_button);
			itemBase.setTag(holder);
		}

		/**
		 * ResortItemViewの各ウィジットにプレイスのデータを設定します。<br>
		 * @param itemBase ResortItemView
		 * @param resort スポットアイテム
		 */
		private void setSearchItemData(View itemBase, final Resort resort) {
			final Holder holder = (Holder) itemBase.getTag();

			final KankoImageView poiIcon = holder.poiIcon;
			int resId = pinTypeToDrawable(resort.getPinType());
			if (resId != -1) {
				// A recycled row may still show another spot's icon, so the icon is reset to the
				// pin drawable before any download.
				poiIcon.setImageURI("", null);
				poiIcon.setImageResource(resId);
				// コレクション登録とチェックインしている場合のみアイコン画像をとってくる
				if (resort.isCollection() && resort.isChecked()) {
					// Downloads only for spots that are both in the collection and checked; on
					// failure the pin gives way to dl_failed, and on success the downloaded image
					// stays.
					poiIcon.setImageURI(resort.getIconUrl(), new KankoImageView.LoadListener() {
						@Override
						public void onSuccess() {
							//読み込み成功の場合は何もしない
						}
						@Override
						public void onFailed() {
							//読み込み失敗の場合のアイコン
							poiIcon.setImageResource(R.drawable.dl_failed);
						}
					});
				}

				poiIcon.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE, unlike GONE, keeps the icon's space in the row.
				poiIcon.setVisibility(View.INVISIBLE);
			}
			holder.spotName.setText(resort.getName());
			// A new listener per bind makes the button act on the spot now shown, not the one the
			// recycled row held before.
			holder.checkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCurrentResort = resort;
					Check.this.showDialog(CHECK_CONFRM_DIALOG);
				}
			});
		}

		/**
		 * 各ウィジットを保持するクラスです。
		 */
		private class Holder {
			KankoImageView poiIcon;
			TextView spotName;
			Button checkButton;
		}
	}

	/**
	 * Cancelling the check-in progress aborts the request in flight; if the response already
	 * arrived, mExecuteCgi is null and nothing happens.
	 */
	private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {
		private final WeakReference<Check> mCheck;

		public ExecuteCgiCancelListener(Check check) {
			mCheck = new WeakReference<Check>(check);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Check check = mCheck.get();
			if (check != null) {
				if (check.mExecuteCgi != null) {
					check.mExecuteCgi.cancel();
					check.mExecuteCgi = null;
				}
			}
		}
	}

	/**
	 * Cancelling the locating progress stops positioning and closes the screen.
	 */
	private static class NetworkLocationCancelListener implements DialogInterface.OnCancelListener {
		private final WeakReference<Check> mCheck;

		public NetworkLocationCancelListener(Check check) {
			mCheck = new WeakReference<Check>(check);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Check check = mCheck.get();
			if (check != null) {
				check.cancelRefreshLocation();
				check.finish();
			}
		}
	}

	private class CheckLocationListener implements KankoLocationListener {
		@Override
		public void OnLocationChangeCallback(Location location) {
			dismissDialog(DIALOG_COMM_PROGRESS);
			// The fix is converted with LocationLib.convertWGS84ToTokyo, and locating is stopped
			// as soon as one fix arrives, before the list query starts.
			Location tokyoLoction = LocationLib.convertWGS84ToTokyo(location.getLatitude(), location.getLongitude());
			mLocator.stopLocation(getApplicationContext());
			positioningSuccess(tokyoLoction, "0");
		}

		@Override
		public void OnLocationTimeoutCallback() {
			// The dialog changes are posted with runOnUiThread, so the timeout callback may come
			// from any thread; the error dialog's OK then ends the screen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLocator.stopLocation(getApplicationContext());

					dismissDialog(DIALOG_COMM_PROGRESS);
					showDialog(NETWORK_LOCATION_ERROR);
				}
			});
		}

		@Override
		public void OnStatusChangedCallback(String provider, int status, Bundle extras) {
			// 処理なし
		}

		@Override
		public void OnProviderEnabledCallback(String provider) {
			// 処理なし
		}

		@Override
		public void OnProviderDisabledCallback(String provider) {
			// 処理なし
		}

		@Override
		public void OnGetLastKnownLocation(Location gpsLastLocation, Location networkLastLocation) {
			// 処理なし
		}
	}

	private class IareaBsListener implements IareaLocation.IareaLocationListener {
		@Override
		public void onSuccess(Location location) {
			// IareaLocation fixes go straight to the list query with ptyp "2", without the WGS84
			// conversion used for network fixes.
			positioningSuccess(location, "2");
		}

		@Override
		public void onFailed() {
			positioningFailed();
		}

		@Override
		public void onCancel() {
			positioningFailed();
		}
	}

}
