package melbevel.core.english.map.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout inside a POI pin drawn through OpenGL: AnimationHelper plays its children's
 * animations while the pin is drawn into a texture, without a window.
 */
public class GLLinearLayout extends LinearLayout {
    public GLLinearLayout(Context context) {
        super(context);
    }

    public GLLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
