/*
 * Shows the transparent_center_progress_dialog layout in a TransparentCenterProgressDialog-styled
 * dialog; content is set at construction, so show() needs nothing more.
 */
package melbevel.core.english.widget;

import android.content.Context;

import melbevel.core.english.R;

public class TransparentCenterProgressDialog extends KankoDialog {

    public TransparentCenterProgressDialog(Context context) {
        super(context, R.style.TransparentCenterProgressDialog);
        setContentView(R.layout.transparent_center_progress_dialog);
    }

}
