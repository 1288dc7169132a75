/*
 * Base dialog that applies the CustomDialog style unless a theme is given. One constructor also
 * sets cancelability and a cancel listener. FavoriteRegistDialog extends it.
 */
package melbevel.core.english.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import melbevel.core.english.R;

/**
 * ダイアログの共通クラスです。
 */
public class KankoDialog extends Dialog {

	public KankoDialog(Context context) {
		super(context, R.style.CustomDialog);
	}
	
	public KankoDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public KankoDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.CustomDialog);
		this.setCancelable(cancelable);
		this.setOnCancelListener(cancelListener);
	}
}
