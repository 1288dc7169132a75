/*
 * Draws an Android View through OpenGL by turning its bitmap into a GLSprite placed at the view's
 * own GL coordinates. The view must implement RenderableView. render uses a fresh bitmap whenever
 * the view offers one, and rebuildRenderResource rebuilds the sprite from the drawing cache; both
 * report back through onEndRender. Sorting is delegated to the view's compareTo.
 */
package melbevel.core.english.map.opengl;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import javax.microedition.khronos.opengles.GL11;

public class ViewRenderer extends Renderable implements Comparable<ViewRenderer> {
	private View mView;
	private GLSprite mSprite;
	private int mBaseImageHeight;
	
	public ViewRenderer(View view) {
		super();
		
		// A rejected view throws before mView is set.
		if (view instanceof RenderableView == false) {
			throw new RuntimeException("ViewRenderer accept only views implement RenderableView!");
		}
		
		mView = view;
		
        // Indicate that we want the drawing cache enabled
        mView.setDrawingCacheEnabled(true);	
        
        // Measure and lay out the view at its measured size
        mView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int width = mView.getMeasuredWidth();
        int height = mView.getMeasuredHeight();
        
        // Laid out at its measured size, so the drawing cache has those dimensions.
        mView.layout(0, 0, width, height);
	}
	
	public View getView() {
		return mView;
	}
	
	public void render(GL11 gl) {
		if (mView == null) return;
		
		RenderableView selfView = (RenderableView)mView;
		Bitmap tempBitmap = selfView.getRenderBitmap();
		if (tempBitmap != null) {
			// A recycled bitmap returns at once, without onEndRender, and the previous sprite
			// stays for later frames.
			if (tempBitmap.isRecycled()) {
				return;
			}
			mSprite = new GLSprite(gl, tempBitmap);
			mBaseImageHeight = tempBitmap.getHeight();
		}

		if (mSprite == null) {
			selfView.onEndRender();
			return;
		}
		
		if (mView.getVisibility() != View.VISIBLE) {
			selfView.onEndRender();
			return;
		}
	    
        x = selfView.getGLX();
        y = selfView.getGLY();
        
        // When the sprite height differs from the source bitmap's, y drops by the difference: base
        // 40 and sprite 64 give y − 24.
        if (mBaseImageHeight != mSprite.getImageHeight()) {
        	y -= mSprite.getImageHeight() - mBaseImageHeight;
        }
        
		// A discarded frame still reaches onEndRender.
		if (!selfView.discardFrame()) {

	        mSprite.draw(gl, x, y, 0, mSprite.getImageWidth(), mSprite.getImageHeight());
		}
       	selfView.onEndRender();
	}

	public void rebuildRenderResource(GL11 gl) {
		Bitmap tempBitmap = mView.getDrawingCache();
		if (tempBitmap != null && !tempBitmap.isRecycled()) {
			mSprite = new GLSprite(gl, tempBitmap);
			mBaseImageHeight = tempBitmap.getHeight();
			
			((RenderableView)mView).onEndRender();
		}
	}

	public int compareTo(ViewRenderer another) {
		// mView is only set in the constructor, which accepts only RenderableView, so constructed
		// renderers always take this branch.
		if (mView instanceof RenderableView && another.mView instanceof RenderableView) {
			RenderableView lhs = (RenderableView)mView;
			RenderableView rhs = (RenderableView)another.mView;
			return lhs.compareTo(rhs);
		}
		else {
			return 0;
		}
    }

}
