/*
 * Gets the device position from the iArea service when not on Wi-Fi, reports the outcome through
 * an IareaLocationListener, and builds the dialog for failures. checkIareaLocation runs a
 * LocationThread task. The task's callback shows and dismisses the activity's progress dialog,
 * then either hands a converted location to the listener or records an error code. The activity,
 * listener and error code are static, so createErrorDialog and prepareErrorDialog see what the
 * latest check stored. prepareErrorDialog reads the stored code to pick both the message and
 * whether the code row is shown.
 */
package melbevel.core.english.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.iarea.LbsResult;
import melbevel.core.english.iarea.LocationThread;
import melbevel.core.english.map.util.LocationLib;
import melbevel.core.english.util.NetworkState;

public class IareaLocation {
	private static final String PROVIDER_IAREA = "iArea";

	/**
	 * Static, so each new instance replaces the activity used by every existing instance.
	 */
	private static Activity mActivity;
	/**
	 * Set by each checkIareaLocation call; the cancel listener and the error dialog's buttons
	 * report to whichever listener was stored last.
	 */
	private static IareaLocationListener sLocationListener;
	/**
	 * Empty means there is no service code: prepareErrorDialog then hides the code row and shows
	 * the generic message.
	 */
	private static String sErrCode = "";
	private LocationThread.IareaLocationGetTask mIareaLocationTask;

	// 位置取得実行中キャンセル時コールバック
	private DialogInterface.OnCancelListener mExecuteCgiCancelListener = new DialogInterface.OnCancelListener() {

		// Relies on checkIareaLocation having assigned mIareaLocationTask before this listener is
		// handed out; cancelling reports onCancel, not onFailed.
		public void onCancel(DialogInterface dialog) {
			mIareaLocationTask.cancel(true);
			if (sLocationListener != null) {
				sLocationListener.onCancel();
			}
		}
	};

	public IareaLocation(Activity activity) {
		mActivity = activity;
		// Hands LocationThread the context that its static getLocation reads.
		new LocationThread(activity.getApplicationContext());
	}

	public static boolean isWiFiConnect(Context context) {
		int type = NetworkState.getState(context.getApplicationContext());
		return (type == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isSpmodeApn(Context context) {
		return LocationThread.isSpmodeApn(context);
	}

	/**
	 * On Wi-Fi the APN is not consulted, and the result is false whatever the APN.
	 */
	public static boolean isLine3gAndApnSpmode(Context context) {
		boolean hasWiFi = isWiFiConnect(context);
		if (hasWiFi) {
			return false;
		}
		
		return isSpmodeApn(context);
	}

	public void checkIareaLocation(boolean errDlgDisable,
			IareaLocationListener listener) {

		sLocationListener = listener;
		// On Wi-Fi no request is made; the failure goes to dialog 4021 with an empty code, or
		// straight to onFailed when errDlgDisable is true.
		if (isWiFiConnect(mActivity.getApplicationContext())) {
			if (!errDlgDisable) {
				sErrCode = "";
				// iエリアエラーダイアログ
				mActivity.showDialog(4021);
			} else {
				listener.onFailed();
			}
		} else {
			mIareaLocationTask = new LocationThread.IareaLocationGetTask(
					new LocationThread.IareaLocationCallback() {


						// Only a KankoActivity is handed the cancel listener; in other activities
						// the task is not cancelled through it.
						public void cbOnPreExecute() {
							if (mActivity instanceof KankoActivity) {
								((KankoActivity)mActivity).setCommProgressCancelListener(mExecuteCgiCancelListener);
							}
							// 通信中プログレスダイアログ
							mActivity.showDialog(2000);
						}

						public void cbOnPostExecute(LbsResult result) {
							// If the activity is finishing, this returns without dismissing the
							// dialog or calling the listener, so no outcome is reported.
							if (mActivity.isFinishing()) {
								return;
							}
							mActivity.dismissDialog(2000);

							if (result == null) {
								Log.v("checkIareaLocation", "result is null");
								if (!errDlgDisable) {
									sErrCode = "";
									mActivity
											.showDialog(4021);
								} else {
									listener.onFailed();
								}
								return;
							}

							if (!mIareaLocationTask.isSuccess(result)) {
								// Keeps the service's result code so the error dialog can show it;
								// for example "4003" selects the roaming message.
								sErrCode = result.getResultCode();
								if (!errDlgDisable) {
									mActivity
											.showDialog(4021);
								} else {
									listener.onFailed();
								}
								return;
							}

							// Latitude and longitude pass through LocationLib.convertWGS84ToTokyo,
							// and the result is tagged with the provider name "iArea" before being
							// handed over.
							Location location = LocationLib.convertWGS84ToTokyo(
									result.getLatitude(), result.getLongitude());
							location.setProvider(PROVIDER_IAREA);
							listener.onSuccess(location);
						}
					});
			mIareaLocationTask.execute();
		}
	}

	/**
	 * Both the OK button and a cancel report onFailed to the stored listener, so a dismissed error
	 * still ends the request.
	 */
	public static Dialog createErrorDialog(Context packageContext, int id) {
		IareaAlertDialog dlg = new IareaAlertDialog(packageContext);
		dlg.setTitle(R.string.error);
		dlg.setButton(packageContext.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (sLocationListener != null) {
							sLocationListener.onFailed();
						}
					}
				});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				if (sLocationListener != null) {
					sLocationListener.onFailed();
				}
			}
		});

		return dlg;
	}

	public static void prepareErrorDialog(Dialog dlg) {
		// This cast requires the dialog to have come from createErrorDialog.
		IareaAlertDialog altDlg = (IareaAlertDialog) dlg;
		int iErrorCode = 0;
		// Trace: sErrCode "" gives 0, the generic message and a hidden code row; "4003" gives
		// 4003, the roaming message and a visible code row.
		if (sErrCode.length() > 0) {
			iErrorCode = Integer.valueOf(sErrCode);
		}
		int msgResourceId;
		// 4003: ローミング中のため要求拒否
		if (iErrorCode == Integer
				.valueOf("4003")) {
			msgResourceId = R.string.iarea_err_romaming;
		} else {
			msgResourceId = R.string.iarea_err_others;
		}
		altDlg.setMessage(altDlg.getContext().getString(msgResourceId));

		if (sErrCode.length() > 0) {
			altDlg.setErroCode(sErrCode);
			altDlg.setErroCodeVisibility(View.VISIBLE);
		} else {
			altDlg.setErroCodeVisibility(View.GONE);
		}
	}

	private static class IareaAlertDialog extends AlertDialog {

		private TextView mTitle;
		private TextView mMessage;
		private TextView mErrorCode;

		protected IareaAlertDialog(Context context) {
			super(context);
			init();
		}

		public IareaAlertDialog(Context context, int theme) {
			super(context, theme);
			init();
		}

		public IareaAlertDialog(Context context, boolean cancelable,
				OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
			init();
		}

		/**
		 * Inflates the custom layout and installs it with zero spacing; every constructor calls
		 * this so the setters below have their text views.
		 */
		private void init() {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.iarea_error_notice, null);

			mTitle = (TextView) view.findViewById(R.id.title);
			mMessage = (TextView) view.findViewById(R.id.message);
			mErrorCode = (TextView) view.findViewById(R.id.error_code);

			setView(view, 0, 0, 0, 0);
		}

		/**
		 * Writes into the layout's title view instead of the dialog's own title bar.
		 */
		@Override
		public void setTitle(int rscId) {
			mTitle.setText(getContext().getText(rscId));
		}

		public void setMessage(String message) {
			mMessage.setText(message);
		}

		public void setErroCode(String errorCode) {
			mErrorCode.setText(getContext().getString(R.string.iarea_err_code,
					errorCode));
		}

		public void setErroCodeVisibility(int visibility) {
			mErrorCode.setVisibility(visibility);
		}
	}

	public interface IareaLocationListener {
		void onSuccess(Location loc);

		void onFailed();

		void onCancel();
	}
}
