/*
 * Warns the user about GPS use and routes the answer: confirm continues into user authentication,
 * the other button quits the app, and the back key asks whether to exit. The content is inflated
 * once in init and sized from the display width. Ticking the checkbox before confirming stores
 * false under the GPS_CHECK preference. The owning KankoActivity is kept so the dialog can finish
 * the app and, for a RootActivity, start authentication.
 */
package melbevel.core.english.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import melbevel.core.english.AppUserAuthentication;
import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.RootActivity;
import melbevel.core.english.model.KankoPreferences;

/**
 * GPS使用警告ダイアログクラスです。
 */
public class GpsWarningDialog extends Dialog implements View.OnClickListener{

	private KankoActivity context;
	private CheckBox checkBox;
	private Button confirm;
	private Button cancel;

	public GpsWarningDialog(KankoActivity context) {
		super(context, R.style.CustomDialogAlert);
		this.context = context;
		init(true);
	}

	public GpsWarningDialog(KankoActivity context, int theme) {
		super(context, theme);
		this.context = context;
		init(true);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param cancelable
	 * @param cancelListener
	 */
	public GpsWarningDialog(KankoActivity context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.CustomDialogAlert);
		this.context = context;
		this.setCancelable(cancelable);
		this.setOnCancelListener(cancelListener);
		init(cancelable);
	}

	/**
	 * ダイアログの表示内容を設定します。
	 */
	private void init(boolean cancelable){
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = layoutInflater.inflate(R.layout.gps_warn_dialog, null);
		checkBox = (CheckBox) content.findViewById(R.id.btn_check);
		confirm = (Button) content.findViewById(R.id.btn_confirm);
		confirm.setOnClickListener(this);
		cancel = (Button) content.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(this);
		setContentView(content);

		int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// A display 720 px wide or narrower gets its width minus the dialog_width integer
		// resource; for example, a 720 px display gets 720 minus that value. Wider displays get a
		// fixed 500 px width.
		if(width<=720)//横幅720px以下のときは個別対応する
			setContentView(content, new LinearLayout.LayoutParams(
					width-context.getResources().getInteger(R.integer.dialog_width),
					LinearLayout.LayoutParams.WRAP_CONTENT));
		else
			setContentView(content, new LinearLayout.LayoutParams(
					500, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 戻るボタン押下
	 */
	@Override
	public void onBackPressed() {
		// The default back handling runs first; then this dialog is hidden and an exit
		// confirmation is shown. OK finishes the app, while the cancel button or cancelling the
		// exit dialog shows this warning again.
		super.onBackPressed();
		Resources resources = context.getResources();
		StringBuilder exit_msg = new StringBuilder(resources.getText(R.string.app_name_fordialog));
		exit_msg.append(resources.getText(R.string.exit_message));
		final Dialog exitDialog = new KankoDialog(context);

		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setContentView(R.layout.exit_dialog);
		TextView tvTitle = (TextView) exitDialog.findViewById(R.id.title);
		TextView tvMessage = (TextView) exitDialog.findViewById(R.id.message);
		Button btnOk = (Button) exitDialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) exitDialog.findViewById(R.id.btn_cancel);
		tvTitle.setText(resources.getString(R.string.confirm));
		tvMessage.setText(exit_msg);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.intentFinishApp();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
				show();
			}
		});
		exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				show();
			}
		});
		// This dialog is dismissed before the exit dialog opens, so only one is on screen; show()
		// in the exit dialog's handlers brings it back.
		dismiss();
		exitDialog.show();
	}

	/*
	 * リスナ
	 */
	@Override
	public void onClick(View v) {
		// The dialog closes before either action. A click on any view other than the confirm
		// button, here the cancel button, ends the app.
		dismiss();
		if(v.getId() == R.id.btn_confirm){
			onOkBtClick();
		}
		else{
			context.intentFinishApp();
		}
	}


	/**
	 * OKボタン押下時の処理
	 */
	private void onOkBtClick(){
		if(checkBox.isChecked()){
			// プリファレンス
			KankoPreferences pref = new KankoPreferences(context);
			pref.startEdit();
			pref.putBoolean(KankoPreferences.PreferenceKey.GPS_CHECK, false);
			pref.commitEdit();
		}
		// Authentication runs only when the host is a RootActivity. The stored auth time is loaded
		// before validation so that the check sees the saved value.
		if(context instanceof RootActivity){
			RootActivity root = (RootActivity) context;
			//認証時刻を読み込む
			AppUserAuthentication.loadAuthTime(context);
			//ユーザー認証情報の検証
			root.validateAppUserAuth();
		}
	}

}
