/*
 * Contract that lets ViewRenderer fetch a view's bitmap, GL position and draw order.
 */
package melbevel.core.english.map.opengl;

import android.graphics.Bitmap;

public interface RenderableView extends Comparable<RenderableView>{
	boolean discardFrame();
	float getGLX();
	float getGLY();
	Bitmap getRenderBitmap();
	void onEndRender();
}
