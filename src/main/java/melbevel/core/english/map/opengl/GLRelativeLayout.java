package melbevel.core.english.map.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout inside a POI pin drawn through OpenGL: AnimationHelper plays its children's
 * animations while the pin is drawn into a texture, without a window.
 */
public class GLRelativeLayout extends RelativeLayout {
    public GLRelativeLayout(Context context) {
        super(context);
    }

    public GLRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
