/*
 * AlertDialog whose whole content is the inflated kanko_alert_dialog layout. Its title and message
 * setters write into that layout's TextViews instead of the platform's areas, and a locator view
 * is shown or removed beside them.
 */
package melbevel.core.english.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import melbevel.core.english.R;

/**
 * AlertDialog with the app's own title and message layout (kanko_alert_dialog).
 */
public class KankoAlertDialog extends AlertDialog {
    private final TextView mTitle;
    private final TextView mMessage;
    private final View mLocator;

    public KankoAlertDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.kanko_alert_dialog, null);
        mTitle = (TextView) view.findViewById(R.id.title);
        mMessage = (TextView) view.findViewById(R.id.message);
        mLocator = view.findViewById(R.id.locator);
        // Zero spacing lets the layout fill the dialog edge to edge.
        setView(view, 0, 0, 0, 0);
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * Not an override: AlertDialog has no setMessage that takes a resource id.
     */
    public void setMessage(int messageId) {
        mMessage.setText(messageId);
    }

    @Override
    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }

    /** Shows the location mark beside the message. */
    public void setEnableLocator(boolean enable) {
        // GONE also frees the space the mark takes.
        mLocator.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
}
