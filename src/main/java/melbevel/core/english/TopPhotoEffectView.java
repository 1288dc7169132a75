package melbevel.core.english;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Press effect over the top photo of the home screen. TopPage sets the click listener.
 */
public class TopPhotoEffectView extends TopEffectView {
    public TopPhotoEffectView(Context context) {
        super(context);
    }

    public TopPhotoEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopPhotoEffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
    }
}
