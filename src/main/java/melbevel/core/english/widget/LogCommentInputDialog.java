/*
 * AlertDialog over the my_page_visit_log_detail_dialog layout that shows a spot's name and lets
 * the comment be edited. Callers fill both with the setters and read the edited text back with
 * getComment.
 */
package melbevel.core.english.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import melbevel.core.english.R;

/**
 * Entry of the comment of a visit-log entry: the spot's name and the comment field.
 */
public class LogCommentInputDialog extends AlertDialog {
    private final TextView mPoiName;
    private final EditText mComment;

    public LogCommentInputDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.my_page_visit_log_detail_dialog, null);
        // The layout's title view holds the spot name.
        mPoiName = (TextView) view.findViewById(R.id.title);
        mComment = (EditText) view.findViewById(R.id.comment);
        setView(view);
    }

    public void setPoiName(String name) {
        mPoiName.setText(name);
    }

    public void setComment(String comment) {
        mComment.setText(comment);
    }

    /** The entered comment, never null. */
    public String getComment() {
        // Reads the field at call time, so the result reflects edits made since setComment.
        return mComment.getText().toString();
    }
}
