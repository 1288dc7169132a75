/*
 * Draws several renderables as one, pushing its own matrix and alpha into every child before each
 * draw, and forwards resource rebuilds to all children.
 */
package melbevel.core.english.map.opengl;

import android.graphics.Matrix;

import java.util.List;

import javax.microedition.khronos.opengles.GL11;

/**
 * Renders a list of renderables with a shared matrix and alpha.
 */
public class CompositeRenderable extends Renderable {

	private final static Matrix IDENTITY = new Matrix();
	private final static int NONE_ALPHA = 0xff;
	private List<? extends Renderable> mRenderables;

	public CompositeRenderable() {
	}

	public CompositeRenderable(List<? extends Renderable> r) {
		this();
		set(r);
	}

	public CompositeRenderable(List<? extends Renderable> r, Matrix m, int alpha_value) {
		this();
		set(r, m, alpha_value);
	}

	public void set(List<? extends Renderable> r, Matrix m, int alpha_value) {
		mRenderables = r;
		mMatrix = m;
		mAlpha = alpha_value;
	}

	/**
	 * Defaults to the identity matrix and the maximum alpha 0xff.
	 */
	public void set(List<? extends Renderable> r) {
		set(r, IDENTITY, NONE_ALPHA);
	}

	@Override
	public void render(GL11 gl) {
		if (mRenderables != null) {
			int length;
			int i;
			length = mRenderables.size();
			for (i = 0; i < length; i++) {
				Renderable r = mRenderables.get(i);
				// Each child's alpha and matrix are overwritten on every render, so values set on
				// a child directly do not survive drawing through this composite.
				r.setAlpha(mAlpha);
				r.setMatrix(mMatrix);
				r.render(gl);
			}
		}
	}

	@Override
	public void rebuildRenderResource(GL11 gl) {
		if (mRenderables != null) {
			for (int i = 0; i < mRenderables.size(); i++) {
				mRenderables.get(i).rebuildRenderResource(gl);
			}
		}
	}
}
