/*
 * Makes an AlertDialog that lists strings, one row per item.
 */
package melbevel.core.english.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import melbevel.core.english.R;

/**
 * Builds a list dialog whose rows use the layout string_listdialog_row.
 */
public class ListDialogFactory {
    public static Dialog create(Context context, String title, String[] items,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Each string is written into the list_dialog_row TextView of a string_listdialog_row row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.string_listdialog_row,
                R.id.list_dialog_row, items);
        // The click listener receives the tapped row's index as which.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setAdapter(adapter, listener).create();
        // Called when the dialog is cancelled rather than a row chosen.
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
