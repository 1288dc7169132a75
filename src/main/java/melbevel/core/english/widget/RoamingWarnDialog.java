/*
 * Warns about roaming before the app goes on. Confirm can turn off later roaming checks and then,
 * in a RootActivity, shows the airplane or offline dialog or starts user authentication; cancel
 * finishes the app. Back swaps this dialog for an exit confirmation, and cancelling that
 * confirmation shows the warning again. The dialog width is fixed at construction from the display
 * width.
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

public class RoamingWarnDialog extends Dialog implements View.OnClickListener{

    private CheckBox checkBox;
    private Button confirm , cancel;
    private KankoActivity context;
    public RoamingWarnDialog(KankoActivity context) {
        super(context, R.style.CustomDialogAlert);

        this.context = context;
        init(true);
    }

    public RoamingWarnDialog(KankoActivity context, int theme) {
        super(context, theme);
        this.context = context;
        init(true);
    }

    public RoamingWarnDialog(KankoActivity context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.CustomDialogAlert);

        this.context = context;
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        init(cancelable);
    }

    /**
     * Inflates the layout and routes both buttons to onClick, then sets the content again with a
     * width chosen from the display width in pixels. Up to 400 it subtracts 10, so 320 gives 310;
     * up to 720 it subtracts R.integer.dialog_width; wider screens get a fixed 500.
     */
    private void init(boolean b) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.roaming_warn_dialog, null);
        checkBox = (CheckBox)view.findViewById(R.id.btn_check);
        confirm = (Button)view.findViewById(R.id.btn_confirm);
        cancel = (Button)view.findViewById(R.id.btn_cancel);
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);
        setContentView(view);

        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        if (width <= 400) {
            setContentView(view,  new LinearLayout.LayoutParams(width - 10, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (width <= 720) {
            setContentView(view,  new LinearLayout.LayoutParams(width - context.getResources().getInteger(R.integer.dialog_width),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            setContentView(view,  new LinearLayout.LayoutParams(500, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        final Resources res = context.getResources();
        StringBuilder exit_msg = new StringBuilder("");
        exit_msg.append(res.getText(R.string.exit_message));
        exit_msg.append(" ");
        exit_msg.append(res.getText(R.string.app_name_fordialog));
        exit_msg.append("?");

        final Dialog exitDialog = new KankoDialog(context);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exit_dialog);
        TextView tvTitle   = (TextView)exitDialog.findViewById(R.id.title);
        TextView tvMessage = (TextView)exitDialog.findViewById(R.id.message );
        Button btnOk       = (Button)exitDialog.findViewById(R.id.btn_ok);
        Button btnCancel   = (Button)exitDialog.findViewById(R.id.btn_cancel);

        tvTitle.setText(res.getString(R.string.confirm));
        tvMessage.setText(exit_msg);

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                context.intentFinishApp();
            }
        });

        // Both the cancel button and cancelling the exit dialog bring the warning back, returning
        // the user to the same choice.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitDialog.dismiss();

                RoamingWarnDialog.this.show();
            }
        });

        exitDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RoamingWarnDialog.this.show();
            }
        });

        // The warning is dismissed before the exit dialog appears, so only one of the two is on
        // screen.
        dismiss();
        exitDialog.show();
    }

    @Override
    public void onClick(View v) {

        // Dismisses before acting. Any view other than the confirm button, here cancel, finishes
        // the app.
        dismiss();
        if (v.getId() == R.id.btn_confirm) {
            onOkBtClick();
        } else {
            context.intentFinishApp();
        }
    }

    private void onOkBtClick() {
        // A ticked box stores ROAMING_CHECK as false, written between startEdit and commitEdit.
        if (checkBox.isChecked()) {
            KankoPreferences pref = new KankoPreferences(context);
            pref.startEdit();
            pref.putBoolean(KankoPreferences.PreferenceKey.ROAMING_CHECK, false);
            pref.commitEdit();
        }
        // Call validate user authentication
        if (context instanceof RootActivity) {
            // Airplane mode is checked before offline, so with both true dialog 4 is shown.
            // Outside a RootActivity only the preference is saved.
            RootActivity root = (RootActivity)context;
            if (root.isAirplainMode()) {
                root.showDialog(4);
            } else if (root.isOffline()) {
                root.showDialog(0);
            } else {
                AppUserAuthentication.loadAuthTime(context);
                root.validateAppUserAuth();
            }
        }
    }

}
