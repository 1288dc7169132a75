/*
 * Draws one background image repeated across the viewport, making its GL sprite on the first
 * render that has an image.
 */
package melbevel.core.english.map.zdcmap;

import android.util.Log;

import javax.microedition.khronos.opengles.GL11;

import melbevel.core.english.map.opengl.GLSprite;
import melbevel.core.english.map.opengl.SingleImageRenderable;

public class ZdcMapBase extends SingleImageRenderable {

	public ZdcMapBase(String url) {
		super(url);
	}
	
	@Override
	public void render(GL11 gl) {
		if (mImage == null) {
			Log.e("render", "mImage == null, Failed to load?");
		} else {
			if (mSprite == null) {
				mSprite = new GLSprite(gl, mImage);
			}

			final int sw = mViewport[2];
			final int sh = mViewport[3];
			final int iw = mImage.getWidth();
			final int ih = mImage.getHeight();

			// Rows start at the top and step down while any part shows: for a 1300-pixel viewport
			// and 256-pixel image, rows run from 1044 down to 20.
			for (int y = sh - ih; y > -ih; y -= ih) {
				for (int x = 0; x < sw; x += iw)
					mSprite.draw(gl, x, y, 0, iw, ih);
			}
		}
	}
}
