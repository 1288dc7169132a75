package melbevel.core.english.map.zdcmap;

import android.util.Log;

import javax.microedition.khronos.opengles.GL11;

import melbevel.core.english.map.opengl.GLSprite;
import melbevel.core.english.map.opengl.SingleImageRenderable;

/**
 * ZDCの著作表記
 */
public class ZdcCopyright extends SingleImageRenderable {
    public ZdcCopyright(String imageUrl) {
        super(imageUrl);
    }

    @Override
    public void render(GL11 gl) {

        if (mImage == null) {
            Log.w("render", "mImage == null, Failed to load?");
        } else {
            // The sprite is built once, on the first render that has an image, because building it
            // needs the GL context.
            if (mSprite == null) {
                mSprite = new GLSprite(gl, mImage);
            }
            int w = mViewport[2];
            int h = mViewport[3];
            int width = mSprite.getImageWidth();
            int height = mSprite.getImageHeight();
            // For example, a 480-wide viewport and a 100-wide image give x 378.
            mSprite.draw(gl, w - width - 2, 2f, 0f, width, height);
        }
    }
}
