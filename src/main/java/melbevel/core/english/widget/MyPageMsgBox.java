package melbevel.core.english.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melbevel.core.english.R;

/**
 * Centred message of My Page's lists ("no data yet"); hidden until a screen shows it.
 */
public class MyPageMsgBox extends TextView {
    public MyPageMsgBox(Context context) {
        super(context);
        setBackgroundResource(R.drawable.mypage_no_data_msgbox);
        setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        setVisibility(GONE);
    }
}
