package melbevel.core.english.map.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout inside a POI pin drawn through OpenGL: AnimationHelper plays its children's
 * animations while the pin is drawn into a texture, without a window.
 */
public class GLFrameLayout extends FrameLayout {
    public GLFrameLayout(Context context) {
        super(context);
    }

    public GLFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
