/*
 * View for a tab indicator that inflates tab_button into itself and fills its icon and label from
 * resource ids.
 */
package melbevel.core.english.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import melbevel.core.english.R;

/**
 * Tab indicator: an icon over a title (layout tab_button).
 */
public class KankoTabButtonView extends LinearLayout {
    public KankoTabButtonView(Context context, int iconResId, int titleResId) {
        super(context);
        // Attaching to this view makes the icon and label its children, so findViewById below
        // finds them.
        LayoutInflater.from(context).inflate(R.layout.tab_button, this, true);
        ((ImageView) findViewById(R.id.icon)).setImageResource(iconResId);
        ((TextView) findViewById(R.id.label)).setText(titleResId);
    }
}
