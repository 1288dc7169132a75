package melbevel.core.english.map.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

/**
 * RelativeLayout inside a POI pin drawn through OpenGL: its children's animations (AnimationHelper's)
 * play while the pin is drawn into a texture, without a window.
 */
public class GLRelativeLayout extends RelativeLayout {
    public GLRelativeLayout(Context context) {
        super(context);
    }

    public GLRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Without a window the drawing time stays 0, and an animation would never move on: the children
     * are drawn at the animation clock instead.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, AnimationUtils.currentAnimationTimeMillis());
    }
}
